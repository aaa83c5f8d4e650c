// Stand-in for NeoForge's block events: breaking and placing, cancellable by any listener.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEvent extends Event {
	private final Level level;
	private final BlockPos pos;
	private final BlockState state;

	protected BlockEvent(Level level, BlockPos pos, BlockState state) {
		this.level = level;
		this.pos = pos;
		this.state = state;
	}

	public Level getLevel() { return level; }
	public BlockPos getPos() { return pos; }
	public BlockState getState() { return state; }

	public static class BreakEvent extends BlockEvent implements ICancellableEvent {
		private final Player player;

		public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
			super(level, pos, state);
			this.player = player;
		}

		public Player getPlayer() { return player; }
	}

	public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
		@Nullable private final Entity entity;

		public EntityPlaceEvent(BlockSnapshot snapshot, @Nullable Entity entity) {
			super(snapshot.getLevel(), snapshot.getPos(), snapshot.getCurrentState());
			this.entity = entity;
		}

		@Nullable public Entity getEntity() { return entity; }
	}

	public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
		public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots, @Nullable Entity entity) {
			// The other snapshots are dropped; NeoForge keeps the whole list, returned by
			// getReplacedBlockSnapshots.
			super(snapshots.get(0), entity);
		}

	}
}
