// Stand-in for Minecraft's chunk map: which players watch which chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public final class ChunkMap {
	private final ServerLevel level;

	ChunkMap(ServerLevel level) {
		this.level = level;
	}

	/**
	 * Ignores onlyOnEdge, which in Minecraft keeps only players seeing the chunk at the edge of
	 * their view.
	 */
	public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnEdge) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer player : level.players())
			if (player.watchedChunks.contains(chunk.toLong()))
				out.add(player);
		return out;
	}
}
