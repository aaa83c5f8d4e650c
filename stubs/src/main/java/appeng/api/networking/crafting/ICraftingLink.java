// Stand-in for AE2's handle a requester keeps on a submitted crafting job.
package appeng.api.networking.crafting;

import net.minecraft.world.level.storage.ValueOutput;

public interface ICraftingLink {
	/** The job finished and delivered its output. */
	boolean isDone();

	boolean isCanceled();

	/** Stops the job; its inputs go back into storage. */
	void cancel();

	/** Saves the link; {@code StorageHelper.loadCraftingLink} binds it to its job again. */
	void writeToNBT(ValueOutput output);
}
