/*
 * The client's request to start or resume a build, taken by StartBuildHandler.handle. It carries
 * the station position, an ObstacleMode and the client's OP-override choice. The codec sends the
 * obstacle mode as its enum ordinal.
 */
package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.build.ObstacleMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StartBuildPacket(BlockPos stationPos, ObstacleMode obstacles, boolean opOverride) implements CustomPacketPayload {
    public static final Type<StartBuildPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "start_build"));

    public static final StreamCodec<FriendlyByteBuf, StartBuildPacket> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.stationPos());
                // Sending the ordinal ties the wire format to the declaration order of the
                // ObstacleMode constants. Reordering them changes which mode a number means. The
                // reader turns the number back with ObstacleMode.byOrdinal.
                buf.writeVarInt(packet.obstacles().ordinal());
                buf.writeBoolean(packet.opOverride());
            },
            buf -> new StartBuildPacket(
                    buf.readBlockPos(),
                    ObstacleMode.byOrdinal(buf.readVarInt()),
                    buf.readBoolean()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
