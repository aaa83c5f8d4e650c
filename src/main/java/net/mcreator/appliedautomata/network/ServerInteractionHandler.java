package net.mcreator.appliedautomata.network;

import net.mcreator.appliedautomata.init.AppliedautomataModBlocks;
import net.mcreator.appliedautomata.security.StationSessions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "appliedautomata")
public class ServerInteractionHandler {

    // Högerklick på drönarstationen: ger spelaren en session för stationen och
    // avbryter den vanliga blockinteraktionen.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockRightClick(PlayerInteractEvent.RightClickBlock event) {
        // The handler runs at LOWEST priority, so earlier handlers see the click first, and a
        // denied block use is honoured below.
        if (event.getLevel().getBlockState(event.getPos()).getBlock() != AppliedautomataModBlocks.DRONE_STATION.get())
            return;
        // Smygande högerklick lämnas orört.
        if (event.getEntity().isShiftKeyDown())
            return;
        // Sessionen ges bara på servern och bara om blockanvändning inte nekats.
        if (event.getEntity() instanceof ServerPlayer player && event.getUseBlock() != TriState.FALSE)
            StationSessions.grant(player, event.getPos());
        // The plain right-click is cancelled on client and server alike, even when no session was
        // granted. The block's own use therefore never runs.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
