// Stand-in for Minecraft's resolved block model: the block state to draw, empty for air.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockModelRenderState {
	@Nullable BlockState state;

	public boolean isEmpty() {
		return state == null;
	}

	/** Records the block, a unit cube at the pose's origin, in the collector. */
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outline) {
		if (state != null)
			collector.blockModels.add(new SubmitNodeCollector.BlockModel(state, poseStack.last(), light, overlay, outline));
	}
}
