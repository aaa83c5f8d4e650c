package net.mcreator.appliedautomata.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells a client which blueprint revision a station holds, with its size and fingerprint.
 * The fingerprint decides whether the client even needs to ask for the schematic body.
 */
public record BlueprintOfferPacket(BlockPos stationPos, int revision, int totalBytes, byte[] hash) implements CustomPacketPayload {

	public static final Type<BlueprintOfferPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "blueprint_offer"));

	public static final StreamCodec<FriendlyByteBuf, BlueprintOfferPacket> CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BlueprintOfferPacket message, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Returns true only when the size is positive, at most 2 MB and not cached by
			// fingerprint. The request echoes the revision so the server can match it to this
			// offer.
			if (BlueprintDownloads.receiveOffer(context.player().level(), message)) {
				context.reply(new BlueprintRequestPacket(message.stationPos(), message.revision()));
			}
		});
	}

	/** Length of a SHA-256 digest; longer hashes are rejected when decoding. */
	public static final int HASH_BYTES = 32;

	private static BlueprintOfferPacket decode(FriendlyByteBuf buf) {
		// A hash over 32 bytes fails decoding. A shorter one decodes but can never equal a cache
		// key, since those come from full SHA-256 digests.
		return new BlueprintOfferPacket(buf.readBlockPos(), buf.readInt(), buf.readVarInt(), buf.readByteArray(HASH_BYTES));
	}

	private static void encode(FriendlyByteBuf buf, BlueprintOfferPacket p) {
		buf.writeBlockPos(p.stationPos());
		buf.writeInt(p.revision());
		buf.writeVarInt(p.totalBytes());
		buf.writeByteArray(p.hash());
	}
}
