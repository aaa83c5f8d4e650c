// Stand-in for Minecraft's chunk: a view of one 16x16 column of a level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LevelChunk {
	private final Level level;
	private final ChunkPos pos;

	public LevelChunk(Level level, ChunkPos pos) {
		this.level = level;
		this.pos = pos;
	}

	public ChunkPos getPos() {
		return pos;
	}

	/**
	 * Builds a fresh map per call; Minecraft returns the chunk's own map.
	 */
	public Map<BlockPos, BlockEntity> getBlockEntities() {
		Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
		for (BlockEntity be : level.blockEntitiesIn(pos.x(), pos.z()))
			out.put(be.getBlockPos(), be);
		return out;
	}
}
