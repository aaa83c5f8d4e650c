// Stand-in for Minecraft's fluid block: level 0 is a source, higher levels flow.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
	private final FlowingFluid fluid;

	public LiquidBlock(FlowingFluid fluid, Properties properties) {
		super(properties.replaceable().noLootTable());
		this.fluid = fluid;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(BlockStateProperties.LEVEL);
	}

	@Override
	public FluidState getFluidState(BlockState state) {
		int level = state.getValue(BlockStateProperties.LEVEL);
		// The level is passed straight on; Minecraft passes an amount of 8 minus the level, and
		// from 8 up a falling fluid.
		return level == 0 ? fluid.getSource() : fluid.getFlowing(level);
	}
}
