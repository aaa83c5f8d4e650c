/*
 * When NeoForge fires the client renderer registration event, this binds DroneStationRenderer to
 * the drone station block entity type.
 */
package net.mcreator.appliedautomata.client.renderer;

import net.mcreator.appliedautomata.init.AppliedautomataModBlockEntities;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers client-side block entity renderers via the
 * NeoForge {@link EntityRenderersEvent.RegisterRenderers} event.
 */
@EventBusSubscriber(modid = "appliedautomata", value = Dist.CLIENT)
public class ClientRendererRegistry {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The type is resolved with get() inside the event, after registries are filled; the
        // constructor reference is the provider that builds each renderer.
        event.registerBlockEntityRenderer(
                AppliedautomataModBlockEntities.DRONE_STATION.get(),
                DroneStationRenderer::new
        );
    }
}
