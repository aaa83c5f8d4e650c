// Stand-in for NeoForge's renderer registration events: RegisterRenderers collects block entity renderer providers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
	protected EntityRenderersEvent() {
	}

	/**
	 * Only block entity renderers can be registered on this stub; NeoForge's event also takes
	 * entity renderers through registerEntityRenderer.
	 */
	public static class RegisterRenderers extends EntityRenderersEvent {
		private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityProviders = new LinkedHashMap<>();

		public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
				BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
			blockEntityProviders.put(type, provider);
		}

		/** Host side: the providers registered, by block entity type. */
		public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityProviders() {
			return Collections.unmodifiableMap(blockEntityProviders);
		}
	}
}
