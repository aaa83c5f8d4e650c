// Stand-in for AE2's grid storage service.
package appeng.api.networking.storage;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public interface IStorageService {
	/** The grid's storage. */
	MEStorage getInventory();

	/** A copy of what the grid stores. */
	KeyCounter getCachedInventory();
}
