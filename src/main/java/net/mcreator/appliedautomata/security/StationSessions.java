package net.mcreator.appliedautomata.security;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-player, expiring sessions that let a player operate a Drone Station.
 * Sessions are kept in memory only.
 */
@EventBusSubscriber(modid = "appliedautomata")
public final class StationSessions {

	/** One hour. */
	private static final int SESSION_TICKS = 72000;
	/**
	 * Five minutes at 20 ticks per second.
	 */
	private static final int PRUNE_INTERVAL_TICKS = 6000;

	private StationSessions() {
	}

	/**
	 * Including the dimension keeps the same coordinates in different dimensions apart.
	 */
	private record Key(ResourceKey<Level> dimension, long pos) {
	}

	/**
	 * Station key → player UUID → tick after which the session is no longer valid.
	 */
	private static final Map<Key, Map<UUID, Integer>> SESSIONS = new HashMap<>();

	private static Key key(Level level, BlockPos pos) {
		return new Key(level.dimension(), pos.asLong());
	}

	/** Opens (or refreshes) a player's session for a station. */
	public static void grant(ServerPlayer player, BlockPos stationPos) {
		int now = player.level().getServer().getTickCount();
		Map<UUID, Integer> players = SESSIONS.computeIfAbsent(key(player.level(), stationPos), k -> new HashMap<>());
		// Expired entries for this station are dropped on every grant, not only in the periodic
		// prune.
		players.values().removeIf(expires -> now > expires);
		// Granted at tick 1000, the session holds through tick 73000.
		players.put(player.getUUID(), now + SESSION_TICKS);
	}

	/** Periodically drops expired sessions and stations left without any. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		int now = event.getServer().getTickCount();
		// Runs only on ticks divisible by 6000.
		if (now % PRUNE_INTERVAL_TICKS != 0 || SESSIONS.isEmpty()) {
			return;
		}
		SESSIONS.values().forEach(players -> players.values().removeIf(expires -> now > expires));
		// Runs after the expiry sweep so stations emptied by it are dropped in the same pass.
		SESSIONS.values().removeIf(Map::isEmpty);
	}

	/** True while the player's session for this station has not expired. */
	public static boolean has(ServerPlayer player, BlockPos stationPos) {
		Map<UUID, Integer> players = SESSIONS.get(key(player.level(), stationPos));
		if (players == null) {
			return false;
		}
		Integer expires = players.get(player.getUUID());
		// Inclusive: the session still holds on its expiry tick, matching the `now > expires`
		// pruning.
		return expires != null && player.level().getServer().getTickCount() <= expires;
	}

	/** Closes all sessions for a station. */
	public static void clear(Level level, BlockPos stationPos) {
		SESSIONS.remove(key(level, stationPos));
	}

	/** Sessions do not outlive the server. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		SESSIONS.clear();
	}
}
