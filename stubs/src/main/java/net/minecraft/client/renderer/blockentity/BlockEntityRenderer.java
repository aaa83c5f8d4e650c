// Stand-in for Minecraft's block entity renderer: extracts a render state, then submits draws from it.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
	S createRenderState();

	/** Fills in the block's position and state. */
	default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPos,
			ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
		state.blockPos = blockEntity.getBlockPos();
		state.blockState = blockEntity.getBlockState();
	}

	/** The pose stack's origin is the block's corner. */
	void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);

	default AABB getRenderBoundingBox(T blockEntity) {
		return new AABB(blockEntity.getBlockPos());
	}
}
