package net.mcreator.appliedautomata.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client asking for a schematic whose hash it could not satisfy from cache. */
public record BlueprintRequestPacket(BlockPos stationPos, int revision) implements CustomPacketPayload {

	public static final Type<BlueprintRequestPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "blueprint_request"));

	public static final StreamCodec<FriendlyByteBuf, BlueprintRequestPacket> CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Runs on the server. Bytes are sent back only when stationPos and revision match an offer
	 * still held for the sender.
	 */
	public static void handle(BlueprintRequestPacket message, IPayloadContext context) {
		// The transfer needs server-side state, so it is sent back from the game thread.
		context.enqueueWork(() -> BlueprintTransfers.handleRequest(context, message));
	}

	private static BlueprintRequestPacket decode(FriendlyByteBuf buf) {
		// Reads fields in the order encode writes them; revision is a fixed four-byte int on both
		// sides.
		return new BlueprintRequestPacket(buf.readBlockPos(), buf.readInt());
	}

	private static void encode(FriendlyByteBuf buf, BlueprintRequestPacket p) {
		buf.writeBlockPos(p.stationPos());
		buf.writeInt(p.revision());
	}
}
