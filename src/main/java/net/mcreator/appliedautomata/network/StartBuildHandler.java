/*
 * Handles a StartBuildPacket on the server. On the game thread it authorizes the player, decides
 * whether the build runs in OP mode, and then checks in order: is the station already building, is
 * a blueprint loaded, and may the player use OP mode. The first check that fails sends a red
 * message. requestBuild is called only when all checks pass.
 */
package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.mcreator.appliedautomata.security.StationAccess;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class StartBuildHandler {

    public static void handle(StartBuildPacket data, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            DroneStationBlockEntity station = DroneSecurity.authorize(player, data.stationPos());
            // When authorize returns null, the handler sends nothing further.
            if (station == null) return;

            // Ett pausat bygge återupptas med sitt sparade OP-läge i stället för
            // det som klienten skickar.
            boolean resume = station.isPaused();
            // For example, a paused build that was started with OP override keeps op true even if
            // the client now sends false. The permission check below then applies to resuming as
            // well, and a client cannot switch the mode of a paused build.
            boolean op = resume ? station.isCreativeBuild() : data.opOverride();

            // This is checked first, so a station that is already running only reports that it is
            // busy.
            if (station.isBuilding) {
                player.sendSystemMessage(Component.literal("This station is already building.")
                        .withStyle(ChatFormatting.RED));
            } else if (!station.hasBlueprint()) {
                player.sendSystemMessage(Component.literal("No schematic loaded!")
                        .withStyle(ChatFormatting.RED));
            } else if (op && !StationAccess.mayOverride(player)) {
                // Servern kontrollerar själv att spelaren får använda OP-läget.
                player.sendSystemMessage(Component.literal(resume
                                ? "This is an OP override build: only operators and players in creative mode can resume it."
                                : "OP override is only for operators and players in creative mode.")
                        .withStyle(ChatFormatting.RED));
            } else {
                // The obstacle mode comes straight from the client's packet. The OP flag is the
                // one decided above.
                station.requestBuild(player, data.obstacles(), op);
            }
        });
    }
}
