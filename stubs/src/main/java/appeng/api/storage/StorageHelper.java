// Stand-in for AE2's storage helpers: moves that cost grid power, and loading saved crafting links.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.host.CraftingJob;

import net.minecraft.world.level.storage.ValueInput;

/**
 * Moving one unit of a key (an item, or 1000 mB of a fluid) costs 1 AE. With too little power only what the
 * power covers is moved.
 */
public final class StorageHelper {
	private StorageHelper() {
	}

	public static long poweredExtraction(IEnergyService energy, MEStorage storage, AEKey what, long amount, IActionSource source) {
		return poweredExtraction(energy, storage, what, amount, source, Actionable.MODULATE);
	}

	/** Takes up to {@code amount} of {@code what} and charges the power for it; returns the amount taken. */
	public static long poweredExtraction(IEnergyService energy, MEStorage storage, AEKey what, long amount, IActionSource source, Actionable mode) {
		if (amount <= 0)
			return 0;
		long possible = affordable(energy, what, storage.extract(what, amount, Actionable.SIMULATE, source));
		if (possible <= 0 || mode == Actionable.SIMULATE)
			return Math.max(0, possible);
		long taken = storage.extract(what, possible, Actionable.MODULATE, source);
		energy.extractAEPower(power(what, taken), Actionable.MODULATE, PowerMultiplier.CONFIG);
		return taken;
	}

	/** Stores up to {@code amount} of {@code what} and charges the power for it; returns the amount stored. */
	public static long poweredInsert(IEnergyService energy, MEStorage storage, AEKey what, long amount, IActionSource source) {
		if (amount <= 0)
			return 0;
		long possible = affordable(energy, what, storage.insert(what, amount, Actionable.SIMULATE, source));
		if (possible <= 0)
			return 0;
		long stored = storage.insert(what, possible, Actionable.MODULATE, source);
		energy.extractAEPower(power(what, stored), Actionable.MODULATE, PowerMultiplier.CONFIG);
		return stored;
	}

	/** Binds a link saved by {@link ICraftingLink#writeToNBT} to its job; a job that no longer runs reads as canceled. */
	public static ICraftingLink loadCraftingLink(ValueInput input, ICraftingRequester requester) {
		return CraftingJob.load(input, requester);
	}

	private static double power(AEKey what, long amount) {
		return (double) amount / what.getAmountPerUnit();
	}

	/** The part of {@code amount} the grid's stored power can pay for. */
	private static long affordable(IEnergyService energy, AEKey what, long amount) {
		if (amount <= 0)
			return 0;
		double needed = power(what, amount);
		double available = energy.extractAEPower(needed, Actionable.SIMULATE, PowerMultiplier.CONFIG);
		if (available >= needed)
			return amount;
		return Math.min(amount, (long) Math.floor(available * what.getAmountPerUnit()));
	}
}
