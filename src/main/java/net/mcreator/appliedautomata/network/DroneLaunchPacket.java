/*
 * Describes one drone flight and the station's build progress in a single message. The handler
 * runs on the game thread and looks up the DroneStationBlockEntity at stationPos in the player's
 * level. It adds a ClientDrone built from the target, block state, start tick, travel ticks and
 * destruction flag. It then updates the progress display with the launched and total counts and
 * the next block. If no station block entity is at that position, the packet is ignored.
 */
package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Servern meddelar klienten att en drönare skjutits upp mot ett mål, med starttick
// och restid för animationen. launched/total/nextStateId/nextIsDestruction
// uppdaterar klientens förloppsvisning i samma paket.
public record DroneLaunchPacket(BlockPos stationPos, BlockPos targetPos, int stateId,
                                long startTick, int travelTicks, boolean destruction,
                                int launched, int total, int nextStateId,
                                boolean nextIsDestruction)
        implements CustomPacketPayload {
    public static final Type<DroneLaunchPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "drone_launch"));

    /**
     * Every field except the positions and booleans uses a VarInt or VarLong, so small counts and
     * ticks stay short. The reader must decode them in exactly this order.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneLaunchPacket> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.stationPos());
                buf.writeBlockPos(pkt.targetPos());
                buf.writeVarInt(pkt.stateId());
                buf.writeVarLong(pkt.startTick());
                buf.writeVarInt(pkt.travelTicks());
                buf.writeBoolean(pkt.destruction());
                buf.writeVarInt(pkt.launched());
                buf.writeVarInt(pkt.total());
                // A VarInt stores a negative number in five bytes, so the shift turns "no next
                // block" into a one-byte 0. For example, a nextStateId of 42 is written as 43, and
                // the reader subtracts 1 to get 42 back.
                buf.writeVarInt(pkt.nextStateId() + 1); // -1 (inget nästa block) -> 0
                buf.writeBoolean(pkt.nextIsDestruction());
            },
            buf -> new DroneLaunchPacket(
                    buf.readBlockPos(),
                    buf.readBlockPos(),
                    buf.readVarInt(),
                    buf.readVarLong(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt() - 1,
                    buf.readBoolean()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DroneLaunchPacket packet, IPayloadContext context) {
        // enqueueWork moves the body onto the main game thread, where reading the level and block
        // entities is allowed.
        context.enqueueWork(() -> {
            Level level = context.player().level();
            // The pattern check skips the packet when the position is not loaded as a station, for
            // example after the block was broken.
            if (level.getBlockEntity(packet.stationPos()) instanceof DroneStationBlockEntity station) {
                station.addClientDrone(new DroneStationBlockEntity.ClientDrone(
                        packet.targetPos(),
                        Block.stateById(packet.stateId()),
                        packet.startTick(),
                        packet.travelTicks(),
                        packet.destruction()
                ));
                // A negative nextStateId, which the codec maps back to -1, becomes null, meaning
                // there is no next block. Any other value is turned back into a block state.
                station.updateClientProgress(packet.launched(), packet.total(),
                        packet.nextStateId() < 0 ? null : Block.stateById(packet.nextStateId()),
                        packet.nextIsDestruction());
            }
        });
    }
}
