// Stand-in for NeoForge's event hooks: block placement events on the game bus.
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

public final class EventHooks {
	private EventHooks() {
	}

	/** True when a listener cancelled the placement. */
	public static boolean onBlockPlace(@Nullable Entity entity, BlockSnapshot snapshot, Direction direction) {
		return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, entity)).isCanceled();
	}

	public static boolean onMultiBlockPlace(@Nullable Entity entity, List<BlockSnapshot> snapshots, Direction direction) {
		return NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(snapshots, entity)).isCanceled();
	}
}
