package net.mcreator.appliedautomata.client;

import net.mcreator.appliedautomata.client.gui.DroneStationScreen;
import net.mcreator.appliedautomata.init.AppliedautomataModBlocks;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Handles client-side block interaction events: opens the
 * {@link DroneStationScreen} when a Drone Station is right-clicked
 * without sneaking.
 */
@EventBusSubscriber(modid = "appliedautomata", value = Dist.CLIENT)
public class ClientInteractionHandler {

    /**
     * Intercepts the client-side right click on a Drone Station so that:
     * <ul>
     *   <li><b>Standard right-click</b>: opens the
     *       {@link DroneStationScreen}.</li>
     *   <li><b>Shift + right-click</b>: is left untouched and proceeds
     *       as a normal interaction.</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onBlockRightClick(PlayerInteractEvent.RightClickBlock event) {
        // This event fires on both logical sides, so the side is checked below before opening a
        // screen.
        Level level = event.getLevel();
        BlockState state = level.getBlockState(event.getPos());
        // Any other block is left to normal handling.
        if (state.getBlock() != AppliedautomataModBlocks.DRONE_STATION.get())
            return;

        Player player = event.getEntity();

        // ── Shift + click → leave the event alone ──
        if (player.isShiftKeyDown())
            return;

        // ── Standard right-click ─────────────────────────────────────
        if (level.isClientSide()) {
            // Open the Drone Station GUI
            Minecraft.getInstance().setScreen(new DroneStationScreen(event.getPos()));
            // Only the client side reaches this. Cancelling stops the normal block use from also
            // running on the client, and SUCCESS reports the click as handled.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
