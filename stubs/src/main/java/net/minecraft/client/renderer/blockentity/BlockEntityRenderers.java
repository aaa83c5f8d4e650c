// Stand-in for the game's block entity drawing pass: one renderer per registered type, and one recorded frame of a client level.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
	/** Loaded chunks this far (in chunks, each way) from the camera's chunk are in view. */
	public static final int RENDER_DISTANCE = 12;

	private final Map<BlockEntityType<?>, BlockEntityRenderer<BlockEntity, BlockEntityRenderState>> renderers = new LinkedHashMap<>();
	/** One render state per block entity, reused across frames as long as it stays in view. */
	private final Map<BlockEntity, BlockEntityRenderState> states = new IdentityHashMap<>();

	/** Creates each renderer once, with a context holding {@code font} and a fresh model resolver. */
	@SuppressWarnings("unchecked")
	public BlockEntityRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers, Font font) {
		BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(new BlockModelResolver(), font);
		providers.forEach((type, provider) ->
				renderers.put(type, (BlockEntityRenderer<BlockEntity, BlockEntityRenderState>) provider.create(context)));
	}

	/**
	 * Draws one frame: every block entity in a loaded chunk within {@link #RENDER_DISTANCE} of the camera that has a
	 * renderer is extracted, then submitted with a pose stack moved to its block corner relative to the camera.
	 * Recorded positions are therefore camera-relative (world positions when the camera sits at 0, 0, 0).
	 */
	public SubmitNodeCollector renderFrame(ClientLevel level, CameraRenderState camera, float partialTick) {
		int cameraChunkX = (int) Math.floor(camera.pos.x()) >> 4;
		int cameraChunkZ = (int) Math.floor(camera.pos.z()) >> 4;
		List<BlockEntity> inView = new ArrayList<>();
		for (int cx = cameraChunkX - RENDER_DISTANCE; cx <= cameraChunkX + RENDER_DISTANCE; cx++)
			for (int cz = cameraChunkZ - RENDER_DISTANCE; cz <= cameraChunkZ + RENDER_DISTANCE; cz++)
				if (level.hasChunk(cx, cz))
					for (BlockEntity be : level.blockEntitiesIn(cx, cz))
						if (!be.isRemoved() && renderers.containsKey(be.getType()))
							inView.add(be);

		Map<BlockEntity, BlockEntityRenderState> extracted = new IdentityHashMap<>();
		for (BlockEntity be : inView) {
			BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = renderers.get(be.getType());
			BlockEntityRenderState state = states.computeIfAbsent(be, key -> renderer.createRenderState());
			renderer.extractRenderState(be, state, partialTick, camera.pos, null);
			extracted.put(be, state);
		}
		states.keySet().retainAll(extracted.keySet());

		SubmitNodeCollector collector = new SubmitNodeCollector();
		for (BlockEntity be : inView) {
			BlockEntityRenderState state = extracted.get(be);
			PoseStack poseStack = new PoseStack();
			poseStack.translate(state.blockPos.getX() - camera.pos.x(), state.blockPos.getY() - camera.pos.y(),
					state.blockPos.getZ() - camera.pos.z());
			renderers.get(be.getType()).submit(state, poseStack, collector, camera);
		}
		return collector;
	}
}
