// Stand-in for AE2's machine that requests crafting jobs.
package appeng.api.networking.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;

import com.google.common.collect.ImmutableSet;

public interface ICraftingRequester extends IActionHost {
	ImmutableSet<ICraftingLink> getRequestedJobs();

	/** Offered a finished job's output first; returns how much it took, the rest goes into storage. */
	long insertCraftedItems(ICraftingLink link, AEKey what, long amount, Actionable mode);

	/** The job behind {@code link} finished or was canceled. */
	void jobStateChange(ICraftingLink link);
}
