package net.mcreator.appliedautomata.build;

import net.mcreator.appliedautomata.AppliedautomataMod;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Force-loads chunks on behalf of a Drone Station through a ticket controller. Block tickets
 * left over from a previous session are all removed when they are validated on load.
 */
@EventBusSubscriber(modid = "appliedautomata")
public final class StationChunkLoader {
    private StationChunkLoader() {
    }

    /**
     * On load, every block-owned ticket is removed, so no chunk stays forced across sessions.
     * Stations must force their chunks again.
     */
    public static final TicketController CONTROLLER = new TicketController(
            Identifier.fromNamespaceAndPath("appliedautomata", "drone_station"),
            (level, tickets) -> tickets.getBlockTickets().keySet().forEach(tickets::removeAllTickets));

    @SubscribeEvent
    public static void register(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }

    /** Adds or releases a forced chunk for the station; a failure is logged, never thrown. */
    public static void force(ServerLevel level, BlockPos station, int chunkX, int chunkZ, boolean add) {
        try {
            // Owner is the station position, so a release must pass the same station and chunk.
            // The final false requests a non-ticking ticket.
            CONTROLLER.forceChunk(level, station, chunkX, chunkZ, add, false);
        } catch (RuntimeException e) {
            // The trailing exception is logged with its stack trace rather than filling a
            // placeholder.
            AppliedautomataMod.LOGGER.warn("Applied Automata: couldn't {} chunk [{}, {}] for the Drone Station at {}",
                    add ? "load" : "release", chunkX, chunkZ, station.toShortString(), e);
        }
    }
}
