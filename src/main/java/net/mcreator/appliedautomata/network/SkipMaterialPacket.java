/*
 * Lets the client ask the server to skip one material in the build. The handler runs on the game
 * thread and authorizes the player for the station. It then calls skipMaterial. Only when that
 * call returns true does the player get a yellow chat notice and a fresh MaterialsPacket, so the
 * client's list shows the change at once.
 */
package net.mcreator.appliedautomata.network;

import appeng.api.stacks.AEKey;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Klienten ber servern att hoppa över ett material i bygget.
public record SkipMaterialPacket(BlockPos stationPos, AEKey key) implements CustomPacketPayload {
    public static final Type<SkipMaterialPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "skip_material"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkipMaterialPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.stationPos());
                AEKey.writeKey(buf, p.key());
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                // The key is written with AEKey.writeKey and read back with AEKey.readKey, so both
                // sides use the same key format.
                AEKey key = AEKey.readKey(buf);
                // Throwing here stops decoding, so the handler never sees a null key and can call
                // getDisplayName on it without checking.
                if (key == null)
                    throw new IllegalArgumentException("Invalid material");
                return new SkipMaterialPacket(pos, key);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SkipMaterialPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender is handled, which keeps this code on the server side.
            if (!(context.player() instanceof ServerPlayer player))
                return;
            DroneStationBlockEntity station = DroneSecurity.authorize(player, packet.stationPos());
            // A null result means authorize refused the player or found no station, and nothing is
            // sent back.
            if (station == null)
                return;
            // When skipMaterial returns false, there is no chat message and no refreshed list.
            if (!station.skipMaterial(packet.key()))
                return;
            player.sendSystemMessage(Component.literal("Skipping ").append(packet.key().getDisplayName())
                    .append(": blocks that need more than the network has will be left out.")
                    .withStyle(ChatFormatting.YELLOW));
            // Skicka den uppdaterade materiallistan direkt till spelaren.
            PacketDistributor.sendToPlayer(player,
                    new MaterialsPacket(packet.stationPos(), station.getMaterialsSnapshot()));
        });
    }
}
