// Stand-in for Minecraft's item that places a block: getStateForPlacement, setBlock, then setPlacedBy.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
		block.setItem(this);
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		BlockPlaceContext place = new BlockPlaceContext(context);
		Level level = place.getLevel();
		BlockPos pos = place.getClickedPos();
		if (!level.getBlockState(pos).canBeReplaced())
			return InteractionResult.FAIL;
		// Unlike the real item, no survival or entity-collision check runs before placing, and no
		// sound or block entity data from the stack is applied.
		BlockState state = block.getStateForPlacement(place);
		if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL))
			return InteractionResult.FAIL;
		block.setPlacedBy(level, pos, state, place.getPlayer(), context.getItemInHand());
		if (place.getPlayer() == null || !place.getPlayer().getAbilities().instabuild)
			context.getItemInHand().shrink(1);
		return InteractionResult.SUCCESS;
	}

	@Override
	public net.minecraft.network.chat.Component getName() {
		return block.getName();
	}
}
