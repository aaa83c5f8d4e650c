/*
 * On client logout, this clears the blueprint download session and the static materials cache, so
 * that neither carries over into the next server connection.
 */
package net.mcreator.appliedautomata.client;

import net.mcreator.appliedautomata.network.BlueprintDownloads;
import net.mcreator.appliedautomata.network.MaterialsPacket;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "appliedautomata", value = Dist.CLIENT)
public final class ClientSessionCleanup {

    private ClientSessionCleanup() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BlueprintDownloads.clearSession();
        // The cache is a static field that lives across connections, so it only empties when
        // cleared here.
        MaterialsPacket.CLIENT_CACHE.clear();
    }
}
