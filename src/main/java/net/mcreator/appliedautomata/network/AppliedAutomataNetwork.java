/*
 * Registers the mod's station, blueprint and drone payloads with NeoForge at payload-registration
 * time, pairing each type with its codec and handler; playToServer entries are handled on the
 * server, playToClient entries on the client.
 */
package net.mcreator.appliedautomata.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "appliedautomata")
public class AppliedAutomataNetwork {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register under the same version string for these payloads to be
        // negotiated.
        PayloadRegistrar r = event.registrar("7");
        r.playToServer(SkipMaterialPacket.TYPE, SkipMaterialPacket.CODEC,
                (p, ctx) -> SkipMaterialPacket.handle(p, ctx));
        r.playToServer(StationActionPacket.TYPE, StationActionPacket.CODEC,
                (p, ctx) -> StationActionPacket.handle(p, ctx));
        r.playToClient(MaterialsPacket.TYPE, MaterialsPacket.CODEC,
                (p, ctx) -> MaterialsPacket.handle(p, ctx));
        // Upload chunks are reassembled per player on the game thread, since handleUpload enqueues
        // its own work.
        r.playToServer(BlueprintUploadPacket.TYPE, BlueprintUploadPacket.CODEC, BlueprintTransfers::handleUpload);
        // The download: clients fingerprint their cache from the offer, and only fetch what they lack.
        r.playToClient(BlueprintOfferPacket.TYPE, BlueprintOfferPacket.CODEC,
                (p, ctx) -> BlueprintOfferPacket.handle(p, ctx));
        // A client sends this only after a cache miss on the offer, and the server answers only
        // for the exact revision it offered.
        r.playToServer(BlueprintRequestPacket.TYPE, BlueprintRequestPacket.CODEC,
                (p, ctx) -> BlueprintRequestPacket.handle(p, ctx));
        // Chunks are stitched together client-side and handed to the station, or parked until it
        // loads.
        r.playToClient(BlueprintDataPacket.TYPE, BlueprintDataPacket.CODEC,
                (p, ctx) -> BlueprintDataPacket.handle(p, ctx));
        r.playToServer(StartBuildPacket.TYPE, StartBuildPacket.CODEC,
                (p, ctx) -> StartBuildHandler.handle(p, ctx));
        r.playToServer(SetPreviewPacket.TYPE, SetPreviewPacket.CODEC,
                (p, ctx) -> SetPreviewPacket.handle(p, ctx));
        r.playToClient(DroneLaunchPacket.TYPE, DroneLaunchPacket.CODEC,
                (p, ctx) -> DroneLaunchPacket.handle(p, ctx));
    }
}
