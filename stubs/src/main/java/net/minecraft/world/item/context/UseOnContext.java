// Stand-in for Minecraft's context of using an item on a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class UseOnContext {
	private final Level level;
	@Nullable private final Player player;
	private final InteractionHand hand;
	private final ItemStack stack;
	private final BlockPos clickedPos;
	private final Direction face;

	/**
	 * This takes the clicked position and face directly; Minecraft builds the context from a block
	 * hit result.
	 */
	public UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockPos clickedPos, Direction face) {
		this.level = level;
		this.player = player;
		this.hand = hand;
		this.stack = stack;
		this.clickedPos = clickedPos;
		this.face = face;
	}

	public Level getLevel() { return level; }
	@Nullable public Player getPlayer() { return player; }
	public InteractionHand getHand() { return hand; }
	public ItemStack getItemInHand() { return stack; }
	public BlockPos getClickedPos() { return clickedPos; }
	public Direction getClickedFace() { return face; }

	/** The horizontal direction the player looks in; north without a player. */
	public Direction getHorizontalDirection() {
		return player == null ? Direction.NORTH : player.getDirection();
	}
}
