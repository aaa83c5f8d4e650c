package net.mcreator.appliedautomata.ae2;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * Converts a block state to the ME materials it costs. A block costs one of its item; double slabs cost two;
 * candles, pickles, eggs, flowers, segments and layers cost one item per count. Fluid sources cost a bucket,
 * and waterlogged blocks add a bucket of water. Farmland and dirt path cost dirt. {@code null} means
 * "no simple ME cost".
 */
public final class MaterialCost {
	private MaterialCost() {
	}

	/** Integer properties whose value is how many items of one block the state needs. */
	private static final IntegerProperty[] COUNT_PROPERTIES = {BlockStateProperties.CANDLES,
			BlockStateProperties.PICKLES, BlockStateProperties.EGGS, BlockStateProperties.FLOWER_AMOUNT,
			BlockStateProperties.SEGMENT_AMOUNT, BlockStateProperties.LAYERS};

	/** True for blocks not worth planning at all: air, and fluids other than a source. */
	public static boolean isSkipped(BlockState state) {
		// Air is skipped here, while of() returns an empty list for it rather than null.
		if (state.isAir()) return true;
		// Flowing fluid is skipped, but a source block is kept so of() can charge a bucket for it.
		return state.getBlock() instanceof LiquidBlock && !state.getFluidState().isSource();
	}

	/**
	 * The ME cost of placing {@code state}: a list of stacks to take, an empty list for air, or {@code null}
	 * for blocks that have no simple ME cost.
	 */
	@Nullable public static List<GenericStack> of(BlockState state) {
		if (state.isAir()) return List.of();
		if (state.getBlock() instanceof LiquidBlock) {
			FluidState fluid = state.getFluidState();
			// A liquid block whose fluid is empty or not a source returns null, not an empty list.
			if (fluid.isEmpty() || !fluid.isSource()) return null;
			return List.of(new GenericStack(AEFluidKey.of(fluid.getType()), 1000)); // one bucket (1000 mB)
		}
		Item item = itemFor(state);
		// A block whose item form is AIR has no simple cost, so the whole state returns null.
		if (item == Items.AIR) return null;
		// Capacity 2: at most the block's item plus one bucket of water.
		List<GenericStack> cost = new ArrayList<>(2);
		cost.add(new GenericStack(AEItemKey.of(item), itemCount(state)));
		// A waterlogged block also has to fill with water: charge for the fluid it holds.
		if (state.hasProperty(BlockStateProperties.WATERLOGGED)
				&& state.getValue(BlockStateProperties.WATERLOGGED)) {
			// Added on top of the item cost, e.g. a waterlogged double slab costs 2 slabs plus
			// 1000 mB of water.
			cost.add(new GenericStack(AEFluidKey.of(Fluids.WATER), 1000));
		}
		return cost;
	}

	private static Item itemFor(BlockState state) {
		// Farmland and dirt path have no item of their own; they are made from dirt.
		if (state.getBlock() == Blocks.FARMLAND || state.getBlock() == Blocks.DIRT_PATH) return Items.DIRT;
		return state.getBlock().asItem();
	}

	/** How many items of the block this state needs: 2 for double slabs, the property value for counted blocks, else 1. */
	private static long itemCount(BlockState state) {
		// Checked before the count properties, so a double slab always costs 2.
		if (state.hasProperty(BlockStateProperties.SLAB_TYPE)
				&& state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE)
			return 2;
		// The first property in array order that the state has decides the count, e.g. LAYERS = 3
		// costs 3 of the block's item. Math.max keeps the count at 1 or more even if the value is
		// 0.
		for (IntegerProperty property : COUNT_PROPERTIES)
			if (state.hasProperty(property)) return Math.max(1, state.getValue(property));
		return 1;
	}
}
