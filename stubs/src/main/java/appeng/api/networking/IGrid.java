// Stand-in for AE2's grid: the connected nodes and the services they share.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
	/** Number of nodes in the grid. */
	int size();

	IStorageService getStorageService();

	IEnergyService getEnergyService();

	ICraftingService getCraftingService();
}
