// Stand-in for AE2's reasons a crafting job could not be submitted.
package appeng.api.networking.crafting;

public enum CraftingSubmitErrorCode {
	/** Every crafting CPU of the grid is busy (or the grid has none). */
	NO_CPU_FOUND,
	/** The plan is a simulation, or storage no longer holds its inputs. */
	MISSING_INGREDIENTS
}
