package net.mcreator.appliedautomata.ae2;

/** Why a drone station isn't supplying. */
public enum StationStatus {
	/** Everything needed is reachable: no warning. */
	OK,
	/** Not on a network. */
	NO_NETWORK,
	/** On a network, but it has no AE power. */
	NO_POWER,
	/** On a network, but the node is not active (e.g. no channel). */
	NO_CHANNEL,
	/** Active network, but it can't currently cover the drones' power draw. */
	LOW_POWER,
	/** On a network, but no crafting recipe exists for what's missing. */
	WAITING_ITEMS,
	/** Crafting of what's missing is in progress or being planned. */
	CRAFTING,
	/** Crafting exists but no (free) crafting CPU is available. */
	NO_CRAFTING_CPU,
	/** The last plan or submit for this item failed. */
	CANT_CRAFT;

	/** Cached once: values() allocates a fresh array per call. */
	private static final StationStatus[] VALUES = values();

	/**
	 * Out-of-range ordinals fall back to OK instead of throwing. Ordinals follow declaration
	 * order, so adding or reordering constants changes what a number decodes to.
	 */
	public static StationStatus byOrdinal(int ordinal) {
		return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : OK;
	}

	/** A problem with the network itself, as opposed to missing materials or crafting. */
	public boolean isNetworkProblem() {
		// LOW_POWER is not included: the network is up but can't cover the drones' draw.
		return this == NO_NETWORK || this == NO_POWER || this == NO_CHANNEL;
	}
}
