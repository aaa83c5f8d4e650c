// Stand-in for AE2's calculated crafting plan.
package appeng.api.networking.crafting;

import appeng.api.stacks.GenericStack;

public interface ICraftingPlan {
	/** True when the plan can't run because inputs are missing. */
	boolean simulation();

	/** What the plan produces. */
	GenericStack finalOutput();
}
