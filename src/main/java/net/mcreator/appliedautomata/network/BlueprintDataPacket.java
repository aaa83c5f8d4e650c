package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries a slice of a schematic. Schematics can exceed a single custom-payload packet,
 * so large blueprints are split into ordered chunks and reassembled on arrival.
 */
public record BlueprintDataPacket(BlockPos stationPos, int transferId, int chunkIndex, int chunkCount, int totalBytes, byte[] data) implements CustomPacketPayload {

	/** Most chunks a single download may be split into. */
	public static final int MAX_CHUNKS = 8;

	public static final Type<BlueprintDataPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "blueprint_data"));

	public static final StreamCodec<FriendlyByteBuf, BlueprintDataPacket> CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BlueprintDataPacket message, IPayloadContext context) {
		// Moves the work to the game thread, because BlueprintDownloads keeps its state in plain
		// HashMaps and reads block entities.
		context.enqueueWork(() -> BlueprintDownloads.receive(context.player().level(), message));
	}

	private static BlueprintDataPacket decode(FriendlyByteBuf buf) {
		// The cap is the slice size BlueprintTransfers.packetsFor sends. Fields are read in the
		// order encode writes them.
		return new BlueprintDataPacket(buf.readBlockPos(), buf.readInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readByteArray(DroneSecurity.DOWNLOAD_CHUNK_BYTES));
	}

	private static void encode(FriendlyByteBuf buf, BlueprintDataPacket p) {
		buf.writeBlockPos(p.stationPos());
		buf.writeInt(p.transferId());
		buf.writeVarInt(p.chunkIndex());
		buf.writeVarInt(p.chunkCount());
		buf.writeVarInt(p.totalBytes());
		buf.writeByteArray(p.data());
	}
}
