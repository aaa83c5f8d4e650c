// Stand-in for Minecraft's context of placing a block: the spot is the clicked block when replaceable, else its neighbour on the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
	private final BlockPos placePos;

	public BlockPlaceContext(UseOnContext context) {
		super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getClickedPos(), context.getClickedFace());
		BlockPos clicked = context.getClickedPos();
		placePos = context.getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
	}

	@Override
	public BlockPos getClickedPos() {
		return placePos;
	}
}
