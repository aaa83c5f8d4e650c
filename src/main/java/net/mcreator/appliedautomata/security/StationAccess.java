package net.mcreator.appliedautomata.security;

import java.util.UUID;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

/**
 * Who may use or manage a Drone Station.
 */
public final class StationAccess {

	public enum Mode {
		PRIVATE,
		SHARED;

		/**
		 * Cached so the enum array isn't copied on every call.
		 */
		private static final Mode[] VALUES = values();

		public static Mode byOrdinal(int ordinal) {
			// Out-of-range ordinals fall back to PRIVATE, e.g. a stored 5 reads as PRIVATE.
			return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : PRIVATE;
		}

		public Mode next() {
			// Cycles PRIVATE → SHARED → PRIVATE.
			return VALUES[(ordinal() + 1) % VALUES.length];
		}

		public String displayName() {
			return this == PRIVATE ? "Private" : "Shared";
		}
	}

	private StationAccess() {
	}

	/** The owner, an operator, or anyone if the station is shared; an unowned station is claimed by the player. */
	public static boolean canUse(ServerPlayer player, DroneStationBlockEntity station) {
		UUID owner = station.getStationOwnerId();
		// Side effect: the first player checked against an unowned station becomes its owner.
		if (owner == null) {
			station.claimOwnership(player);
			return true;
		}
		return owner.equals(player.getUUID()) || isOperator(player)
				|| station.getAccessMode() == Mode.SHARED;
	}

	/** Only the owner or an operator (or anyone while unowned) can change access / ownership. */
	public static boolean canManage(ServerPlayer player, DroneStationBlockEntity station) {
		UUID owner = station.getStationOwnerId();
		// Unlike canUse, this never claims an unowned station.
		return owner == null || owner.equals(player.getUUID()) || isOperator(player);
	}

	private static boolean isOperator(ServerPlayer player) {
		return player.level().getServer().getPlayerList().isOp(player.nameAndId());
	}

	/** Creative mode, an operator, or game-master permission. */
	public static boolean mayOverride(ServerPlayer player) {
		// Passing any one of the three is enough.
		return player.isCreative() || isOperator(player)
				|| player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	// Client-side counterparts of canUse/canManage without the operator check, for UI gating only.
	public static boolean clientCanUse(Player player, DroneStationBlockEntity station) {
		UUID owner = station.getStationOwnerId();
		return owner == null || owner.equals(player.getUUID()) || station.getAccessMode() == Mode.SHARED;
	}

	public static boolean clientIsOwner(Player player, DroneStationBlockEntity station) {
		UUID owner = station.getStationOwnerId();
		// An unowned station counts as the viewer's own, matching canManage.
		return owner == null || owner.equals(player.getUUID());
	}
}
