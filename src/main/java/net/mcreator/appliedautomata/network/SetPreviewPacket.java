/*
 * Lets the client switch the station's preview on or off. The handler runs on the game thread and
 * ignores any sender that is not a ServerPlayer. It changes the preview only when
 * DroneSecurity.authorize returns a DroneStationBlockEntity for the given position.
 */
package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Klienten slår på eller av stationens förhandsvisning.
public record SetPreviewPacket(BlockPos stationPos, boolean previewing) implements CustomPacketPayload {
    public static final Type<SetPreviewPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "set_preview"));

    /**
     * The position is written before the flag, and the reader takes them in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, SetPreviewPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.stationPos());
                buf.writeBoolean(p.previewing());
            },
            buf -> new SetPreviewPacket(buf.readBlockPos(), buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetPreviewPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            // The instanceof pattern also fails on a null result, so a refused or missing station
            // leaves the preview unchanged.
            if (DroneSecurity.authorize(player, packet.stationPos()) instanceof DroneStationBlockEntity station)
                station.setPreviewing(packet.previewing());
        });
    }
}
