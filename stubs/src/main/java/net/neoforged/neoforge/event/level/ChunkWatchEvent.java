// Stand-in for NeoForge's chunk watch events.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

/**
 * Only Sent is defined here; NeoForge also has Watch and UnWatch.
 */
public abstract class ChunkWatchEvent extends Event {
	private final ServerPlayer player;
	private final ServerLevel level;

	protected ChunkWatchEvent(ServerPlayer player, ServerLevel level) {
		this.player = player;
		this.level = level;
	}

	public ServerPlayer getPlayer() { return player; }
	public ServerLevel getLevel() { return level; }

	/** The chunk was sent to a player who starts watching it. */
	public static class Sent extends ChunkWatchEvent {
		private final LevelChunk chunk;

		public Sent(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
			super(player, level);
			this.chunk = chunk;
		}

		public LevelChunk getChunk() { return chunk; }
	}
}
