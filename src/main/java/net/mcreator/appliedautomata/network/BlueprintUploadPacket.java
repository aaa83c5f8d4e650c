/*
 * Carries one chunk of a blueprint file, with the ids the receiver needs to place it in the whole
 * upload. The codec writes the fields in a fixed order and reads them back in that same order. On
 * the read side, the file name is capped at MAX_NAME_LENGTH characters and the chunk bytes at
 * DroneSecurity.UPLOAD_CHUNK_BYTES.
 */
package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// En ritningsfil som skickas till stationen i chunkar; varje paket bär en del
// av filen tillsammans med uppladdningens id, chunkindex och totalstorlek.
public record BlueprintUploadPacket(BlockPos stationPos, int uploadId, int chunkIndex, int chunkCount,
                                    int totalBytes, String fileName, byte[] data) implements CustomPacketPayload {
    public static final Type<BlueprintUploadPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "blueprint_upload"));
    // Högsta längd på filnamnet i paketet.
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_CHUNKS = 70;

    /**
     * The writer and reader must list the fields in the same order. uploadId is a fixed four-byte
     * int, while the chunk index, chunk count and total size are VarInts, so small values take
     * fewer bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, BlueprintUploadPacket> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.stationPos());
                buf.writeInt(pkt.uploadId());
                buf.writeVarInt(pkt.chunkIndex());
                buf.writeVarInt(pkt.chunkCount());
                buf.writeVarInt(pkt.totalBytes());
                // With the length argument, writeUtf throws while encoding if the name is longer
                // than MAX_NAME_LENGTH, and readUtf applies the same cap.
                buf.writeUtf(pkt.fileName(), MAX_NAME_LENGTH);
                // The write side sets no length limit. The reader's readByteArray rejects any
                // array longer than UPLOAD_CHUNK_BYTES, so an oversized chunk fails to decode.
                buf.writeByteArray(pkt.data());
            },
            buf -> new BlueprintUploadPacket(
                    buf.readBlockPos(),
                    buf.readInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readUtf(MAX_NAME_LENGTH),
                    buf.readByteArray(DroneSecurity.UPLOAD_CHUNK_BYTES)
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
