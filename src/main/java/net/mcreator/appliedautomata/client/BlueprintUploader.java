/*
 * Records a blueprint's bytes locally through BlueprintDownloads, then splits them into fixed-size
 * chunks and sends each chunk to the server as its own upload packet for the given station. Every
 * packet carries one random upload id, its chunk index, the chunk count and the total length.
 */
package net.mcreator.appliedautomata.client;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.appliedautomata.network.BlueprintDownloads;
import net.mcreator.appliedautomata.network.BlueprintUploadPacket;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class BlueprintUploader {

    private BlueprintUploader() {
    }

    public static void upload(BlockPos stationPos, String fileName, byte[] data) {
        BlueprintDownloads.remember(data);

        // This is ceiling division, and empty data still yields one empty chunk. For example, if
        // the chunk size were 1000, 2500 bytes would give 3 chunks.
        int chunks = Math.max(1, (data.length + DroneSecurity.UPLOAD_CHUNK_BYTES - 1) / DroneSecurity.UPLOAD_CHUNK_BYTES);
        int uploadId = ThreadLocalRandom.current().nextInt();
        for (int i = 0; i < chunks; i++) {
            int from = i * DroneSecurity.UPLOAD_CHUNK_BYTES;
            // The last chunk is clamped to the array end, so in that example it holds bytes 2000
            // to 2499.
            int to = Math.min(data.length, from + DroneSecurity.UPLOAD_CHUNK_BYTES);
            ClientPacketDistributor.sendToServer(new BlueprintUploadPacket(stationPos, uploadId, i, chunks, data.length,
                    fileName, Arrays.copyOfRange(data, from, to)));
        }
    }
}
