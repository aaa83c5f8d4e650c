package net.mcreator.appliedautomata.build;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Catches item drops that spawn near a position while an action runs, instead of letting them enter
 * the world.
 */
@EventBusSubscriber(modid = "appliedautomata")
public final class DropCapture {

	/**
	 * Around a 1-block box, a radius of 2 gives a 5x5x5 capture area.
	 */
	private static final double RADIUS = 2;

	/** The level of the running capture. */
	@Nullable
	private static Level level;

	/** The area drops are caught in, grown by nested captures. */
	@Nullable
	private static AABB area;

	/** Where to deposit caught drops, or {@code null} when no capture is running. */
	@Nullable
	private static List<ItemStack> captured;

	private DropCapture() {
	}

	/**
	 * Runs {@code action}, catching drops around {@code pos}, and returns them.
	 *
	 * <p>If a capture is already running, its area is extended to cover {@code pos} too and an empty
	 * list is returned; the drops go to the running capture.</p>
	 */
	public static List<ItemStack> capture(Level world, BlockPos pos, Runnable action) {
		// Static state allows one capture at a time on one thread. A nested call only widens the
		// area and runs inline.
		if (captured != null) {
			AABB more = new AABB(pos).inflate(RADIUS);
			// minmax spans everything between both boxes. Positions (0,0,0) and (10,0,0) give x
			// from -2 to 13.
			area = area == null ? more : area.minmax(more);
			action.run();
			return List.of();
		}

		List<ItemStack> items = new ArrayList<>();
		level = world;
		area = new AABB(pos).inflate(RADIUS);
		captured = items;
		try {
			action.run();
		} finally {
			level = null;
			area = null;
			captured = null;
		}
		return items;
	}

	/**
	 * HIGHEST priority cancels the drop before other listeners see it join.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		List<ItemStack> into = captured;
		// Items loaded with a chunk are existing entities, not new drops, so they pass through.
		if (into == null || event.loadedFromDisk() || event.getLevel() != level)
			return;
		if (!(event.getEntity() instanceof ItemEntity item))
			return;
		if (area == null || !area.contains(item.position()))
			return;

		ItemStack stack = item.getItem();
		// An empty stack is not recorded, but its entity is still cancelled. The copy keeps the
		// recorded stack apart from the cancelled entity.
		if (!stack.isEmpty())
			into.add(stack.copy());
		event.setCanceled(true);
	}
}
