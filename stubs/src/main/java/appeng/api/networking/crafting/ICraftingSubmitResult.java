// Stand-in for AE2's result of submitting a crafting plan.
package appeng.api.networking.crafting;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSubmitResult {
	boolean successful();

	/** The running job's link when successful. */
	@Nullable
	ICraftingLink link();

	/** Why it failed, or null when successful. */
	@Nullable
	CraftingSubmitErrorCode errorCode();
}
