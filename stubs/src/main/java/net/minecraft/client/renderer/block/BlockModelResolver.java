// Stand-in for Minecraft's block model lookup: every block but air has a model.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
	public void update(BlockModelRenderState model, BlockState state, BlockDisplayContext context) {
		model.state = state.isAir() ? null : state;
	}
}
