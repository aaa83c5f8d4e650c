// Stand-in for AE2's ME storage: insert and extract amounts of keys.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

public interface MEStorage {
	/** Stores up to {@code amount}; returns how much was (or would be) stored. */
	long insert(AEKey what, long amount, Actionable mode, IActionSource source);

	/** Takes up to {@code amount}; returns how much was (or would be) taken. */
	long extract(AEKey what, long amount, Actionable mode, IActionSource source);
}
