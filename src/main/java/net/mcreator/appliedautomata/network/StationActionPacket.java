/*
 * One packet covers three button actions, identified by the action's ordinal. The decoder rejects
 * any ordinal outside the enum. CYCLE_ACCESS has its own checks: station use, an open session, and
 * manage rights. It then claims ownership if the station has no owner and moves to the next access
 * mode. The other actions go through DroneSecurity.authorize, quietly for REQUEST_MATERIALS. After
 * that, STOP_BUILD stops the build and reports it, and REQUEST_MATERIALS sends a MaterialsPacket
 * snapshot.
 */
package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.mcreator.appliedautomata.security.StationAccess;
import net.mcreator.appliedautomata.security.StationSessions;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Enkla knappåtgärder utan extra data: stoppa bygget, byta åtkomstläge och
// begära materiallistan.
public record StationActionPacket(BlockPos stationPos, Action action) implements CustomPacketPayload {
    public static final Type<StationActionPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("appliedautomata", "station_action"));

    public enum Action {
        STOP_BUILD,
        CYCLE_ACCESS,
        REQUEST_MATERIALS;

        /**
         * values() returns a new array on every call, so caching it avoids an allocation for each
         * decoded packet.
         */
        private static final Action[] VALUES = values();
    }

    public static final StreamCodec<FriendlyByteBuf, StationActionPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.stationPos());
                buf.writeVarInt(p.action().ordinal());
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int ordinal = buf.readVarInt();
                // For example, an ordinal of 3 or -1 throws here, so decoding fails before any
                // handler runs.
                if (ordinal < 0 || ordinal >= Action.VALUES.length)
                    throw new IllegalArgumentException("Invalid station action");
                return new StationActionPacket(pos, Action.VALUES[ordinal]);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StationActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            // Materialförfrågan kontrolleras tyst.
        boolean quiet = packet.action() == Action.REQUEST_MATERIALS;
        // Byte av åtkomstläge kräver stationsåtkomst, en session och att
        // spelaren får hantera stationen.
        if (packet.action() == Action.CYCLE_ACCESS) {
            // A failed station-use check or a missing session returns without a message.
            if (!DroneSecurity.canUseStation(player, packet.stationPos()))
                return;
            if (!StationSessions.has(player, packet.stationPos()))
                return;

            // If no station block entity is found at the position, nothing changes.
            if (player.level().getBlockEntity(packet.stationPos()) instanceof DroneStationBlockEntity stationBlockEntity) {
                if (!StationAccess.canManage(player, stationBlockEntity)) {
                    player.sendSystemMessage(Component.literal("Only the station's owner can change who may use it.")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                // On an unowned station, the first player who passes canManage becomes the owner
                // before the mode changes.
                if (stationBlockEntity.getStationOwnerId() == null)
                    stationBlockEntity.claimOwnership(player);
                stationBlockEntity.setAccessMode(stationBlockEntity.getAccessMode().next());
            }
            // Returning here keeps CYCLE_ACCESS out of the authorize path and the switch below.
            return;
        }


        DroneStationBlockEntity station = DroneSecurity.authorize(player, packet.stationPos(), quiet);
        if (station == null)
            return;

        switch (packet.action()) {
            case STOP_BUILD -> {
                // The pause state is read before stopBuild, so the message matches the state the
                // build was in before stopping.
                boolean wasPaused = station.isPaused();
                // A message is sent only when stopBuild returns true.
                if (station.stopBuild())
                    player.sendSystemMessage(Component.literal(wasPaused
                                    ? "Paused build cancelled."
                                    : "Build stopped. Materials in flight were returned to the network.")
                            .withStyle(ChatFormatting.YELLOW));
            }
            case REQUEST_MATERIALS -> PacketDistributor.sendToPlayer(player,
                    new MaterialsPacket(packet.stationPos(), station.getMaterialsSnapshot()));
            // CYCLE_ACCESS never reaches this switch because of the earlier return.
            default -> { }
        }
        });
    }
}
