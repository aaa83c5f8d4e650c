// Stand-in for NeoForge's record of a block before a change, which can put the block back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockSnapshot {
	private final Level level;
	private final BlockPos pos;
	private final BlockState state;
	@Nullable private final CompoundTag blockEntityTag;
	private final int flags;

	private BlockSnapshot(Level level, BlockPos pos, BlockState state, @Nullable CompoundTag blockEntityTag, int flags) {
		this.level = level;
		this.pos = pos.immutable();
		this.state = state;
		this.blockEntityTag = blockEntityTag;
		this.flags = flags;
	}

	public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos, int flags) {
		BlockEntity be = level.getBlockEntity(pos);
		return new BlockSnapshot(level, pos, level.getBlockState(pos), be == null ? null : be.saveWithoutMetadata(), flags);
	}

	public Level getLevel() { return level; }
	public BlockPos getPos() { return pos; }
	/** The block as it was before the change. */
	public BlockState getState() { return state; }
	/** The block standing there now. */
	public BlockState getCurrentState() { return level.getBlockState(pos); }

	/** Puts the recorded block (and its block entity data) back. */
	public boolean restore() {
		level.setBlock(pos, state, flags);
		BlockEntity be = level.getBlockEntity(pos);
		if (be != null && blockEntityTag != null)
			be.loadWithComponents(blockEntityTag);
		return true;
	}
}
