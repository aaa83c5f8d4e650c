// Stand-in for NeoForge's hooks: fires the block break event on the game bus.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CommonHooks {
	private CommonHooks() {
	}

	/** Posts a break event, cancelled up front when the game mode may not break blocks there. */
	public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
		BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
		if (player.blockActionRestricted(level, pos, gameType) || !level.mayInteract(player, pos))
			event.setCanceled(true);
		return NeoForge.EVENT_BUS.post(event);
	}
}
