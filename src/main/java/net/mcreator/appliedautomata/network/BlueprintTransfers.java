package net.mcreator.appliedautomata.network;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server side of schematic exchange: reassembles chunked uploads with bounded memory and offers
 * station blueprints to the players that can see them.
 */
@EventBusSubscriber(modid = "appliedautomata")
public final class BlueprintTransfers {

    private BlueprintTransfers() {}

    /** One upload in flight, keyed by player UUID. */
    private static final class Upload {
        final ResourceKey<Level> dimension;
        final BlockPos stationPos;
        final int uploadId;
        final int chunkCount;
        final String fileName;
        final byte[] buffer;
        int nextIndex = 0;
        int received = 0;
        /**
         * Server tick of the last accepted chunk; onServerTick drops the upload once it is more
         * than 600 ticks old.
         */
        int lastTick;

        Upload(ResourceKey<Level> dimension, BlockPos stationPos,
               int uploadId, int chunkCount, int totalBytes, String fileName, int now) {
            this.dimension = dimension;
            this.stationPos = stationPos;
            this.uploadId = uploadId;
            this.chunkCount = chunkCount;
            this.fileName = fileName;
            this.buffer = new byte[totalBytes];
            this.lastTick = now;
        }
    }

    /**
     * At most one upload per player; a new chunk 0 discards the previous one.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    /** Dimension + position, matching what {@link BlueprintDownloads} keys on, so stations at the
     *  same coordinates in two dimensions are never confused for one. */
    private record OfferKey(ResourceKey<Level> dimension, BlockPos pos) {}

    /** Blueprints each player may fetch, as station dimension+position → revision offered. */
    private static final Map<UUID, Map<OfferKey, Integer>> OFFERS = new HashMap<>();

    /** Per player. Reaching it clears that player's offers, keeping the table bounded. */
    private static final int MAX_OFFERS_PER_PLAYER = 1024;

    public static void handleUpload(BlueprintUploadPacket message, IPayloadContext context) {
        // Reassembly touches shared state and the level, so it runs on the game thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                receiveUploadChunk(player, message);
            }
        });
    }

    private static void receiveUploadChunk(ServerPlayer player, BlueprintUploadPacket message) {
        UUID id = player.getUUID();
        int now = player.level().getServer().getTickCount();

        if (message.chunkIndex() == 0) {
            UPLOADS.remove(id);
            int total = message.totalBytes();
            // Uploads arrive in 30000-byte chunks.
            int expectedChunks = (total + DroneSecurity.UPLOAD_CHUNK_BYTES - 1) / DroneSecurity.UPLOAD_CHUNK_BYTES;
            if (total <= 0 || total > DroneSecurity.MAX_BLUEPRINT_BYTES || message.chunkCount() != expectedChunks) {
                player.sendSystemMessage(
                        Component.literal("Schematic file is too large (max 2 MB).")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            // Authorization is checked when the upload opens, so no buffer is allocated for a
            // station the player may not use, and again after the last chunk.
            DroneStationBlockEntity station = DroneSecurity.authorize(player, message.stationPos());
            if (station == null) {
                return;
            }
            UPLOADS.put(id, new Upload(player.level().dimension(), message.stationPos(),
                    message.uploadId(), message.chunkCount(), total, message.fileName(), now));
        }

        Upload upload = UPLOADS.get(id);
        if (upload == null) {
            return;
        }
        // Every subsequent packet must agree with the opening one; a mismatch discards the transfer.
        if (upload.uploadId != message.uploadId()
                || !upload.stationPos.equals(message.stationPos())
                || upload.dimension != player.level().dimension()
                || upload.nextIndex != message.chunkIndex()
                || upload.received + message.data().length > upload.buffer.length
                || (message.chunkIndex() != upload.chunkCount - 1
                        && message.data().length != DroneSecurity.UPLOAD_CHUNK_BYTES)) {
            UPLOADS.remove(id);
            return;
        }

        System.arraycopy(message.data(), 0, upload.buffer, upload.received, message.data().length);
        upload.received += message.data().length;
        upload.nextIndex++;
        upload.lastTick = now;
        if (upload.nextIndex < upload.chunkCount) {
            return;
        }

        // Final chunk: hand the whole file to the station.
        UPLOADS.remove(id);
        // A last chunk shorter than planned leaves the buffer short, and the upload is dropped
        // without a message.
        if (upload.received != upload.buffer.length) {
            return;
        }
        // Checked again because the player's access or the station itself may have changed while
        // the chunks arrived.
        DroneStationBlockEntity station = DroneSecurity.authorize(player, upload.stationPos);
        if (station == null) {
            // The player is no longer authorized for this station; the payload is dropped.
            return;
        }
        String error = station.setBlueprintData(player, upload.fileName, upload.buffer);
        if (error != null) {
            // The station rejected the schematic. Report why and resend the current blueprint,
            // with its name, offset and rotation, which the uploader's client already replaced.
            player.sendSystemMessage(Component.literal(error)
                    .withStyle(ChatFormatting.RED));
            station.forceSync();
            sendTo(player, station); // reassert the previous blueprint to this player
        }
    }

    /**
     * Advertises a station's blueprint to one player and records that they may fetch this revision.
     */
    public static void sendTo(ServerPlayer player, DroneStationBlockEntity station) {
        byte[] data = station.getRawBlueprintData();
        BlockPos pos = station.getBlockPos();
        int revision = station.getBlueprintRevision();

        // An empty blueprint records no offer; the client gets totalBytes 0 and completes without
        // asking.
        if (data.length > 0) {
            // Record that this player may fetch this exact revision; requests without a matching
            // offer are ignored.
            Map<OfferKey, Integer> offers =
                    OFFERS.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
            // Clearing drops every outstanding offer for this player, and requests for those
            // stations are ignored until they are offered again.
            if (offers.size() >= MAX_OFFERS_PER_PLAYER) {
                offers.clear();
            }
            offers.put(new OfferKey(player.level().dimension(), pos), revision);
        }
        PacketDistributor.sendToPlayer(player,
                new BlueprintOfferPacket(pos, revision, data.length, station.getBlueprintHash()));
    }

    public static void sendToTracking(DroneStationBlockEntity station) {
        if (!(station.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = station.getBlockPos();
        // The arithmetic shift floors, so x = -1 maps to chunk -1, not 0.
        ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);

        // Offer to everyone tracking the chunk; a recipient who lacks the body asks for it.
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunk, false)) {
            sendTo(player, station);
        }
    }

    /**
     * Serves the bytes only when the requester was offered that exact revision. Each offer
     * answers a single request.
     */
    static void handleRequest(IPayloadContext context, BlueprintRequestPacket message) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        Map<OfferKey, Integer> offers = OFFERS.get(player.getUUID());
        // Only a request for the offered revision uses the offer up; one for another revision
        // leaves it in place.
        if (offers == null
                || !offers.remove(new OfferKey(player.level().dimension(), message.stationPos()), message.revision())) {
            // Nothing this player was offered; no reply.
            return;
        }
        // Only serve what is actually loaded.
        if (!player.level().isLoaded(message.stationPos())) {
            return;
        }
        if (player.level().getBlockEntity(message.stationPos()) instanceof DroneStationBlockEntity station) {
            // The revision doubles as the transferId of the data packets, which lets the client
            // tell transfers apart.
            if (station.getBlueprintRevision() != message.revision()) {
                // The blueprint changed since it was offered.
                return;
            }
            for (BlueprintDataPacket packet : packetsFor(station)) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    private static BlueprintDataPacket[] packetsFor(DroneStationBlockEntity station) {
        byte[] data = station.getRawBlueprintData();
        BlockPos pos = station.getBlockPos();
        int transferId = station.getBlueprintRevision();
        // A single chunk with totalBytes 0 makes the client deliver an empty blueprint.
        if (data.length == 0) {
            return new BlueprintDataPacket[] {
                    new BlueprintDataPacket(pos, transferId, 0, 1, 0, new byte[0])
            };
        }
        // BlueprintDataPacket.decode reads slices up to the same size. 2 MB yields exactly 8
        // packets, which is MAX_CHUNKS, and 300,000 bytes yields 262,144 + 37,856.
        int count = (data.length + DroneSecurity.DOWNLOAD_CHUNK_BYTES - 1) / DroneSecurity.DOWNLOAD_CHUNK_BYTES;
        BlueprintDataPacket[] packets = new BlueprintDataPacket[count];
        for (int i = 0; i < count; i++) {
            packets[i] = new BlueprintDataPacket(pos, transferId, i, count, data.length, Arrays.copyOfRange(data,
                    i * DroneSecurity.DOWNLOAD_CHUNK_BYTES, Math.min(data.length, (i + 1) * DroneSecurity.DOWNLOAD_CHUNK_BYTES)));
        }
        return packets;
    }

    @SubscribeEvent
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        // Offer whatever was placed in this chunk before the player could see it.
        for (var blockEntity : event.getChunk().getBlockEntities().values()) {
            // Only stations holding data are offered here; an empty one would record no offer
            // anyway.
            if (blockEntity instanceof DroneStationBlockEntity station && station.getRawBlueprintData().length > 0) {
                sendTo(event.getPlayer(), station);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Every 100 ticks, drop uploads that have stalled for more than 600 ticks.
        int now = event.getServer().getTickCount();
        // Because the check runs every 100 ticks, a stalled upload lingers 600 to about 700 ticks,
        // or 30 to 35 seconds at 20 ticks per second.
        if (now % 100 == 0 && !UPLOADS.isEmpty()) {
            UPLOADS.values().removeIf(upload -> now - upload.lastTick > DroneSecurity.UPLOAD_TIMEOUT_TICKS);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UPLOADS.remove(event.getEntity().getUUID());
        // Offers last for one session; after logging back in, the player must be offered each
        // blueprint again.
        OFFERS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        UPLOADS.clear();
        OFFERS.clear();
    }
}
