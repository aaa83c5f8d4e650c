// Stand-in for Minecraft's per-frame block entity snapshot: where the block is and its state.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderState {
	public BlockPos blockPos = BlockPos.ZERO;
	@Nullable public BlockState blockState;
}
