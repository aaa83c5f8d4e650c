// Stand-in for Minecraft's vanilla blocks: a small set, enough for the mod's branches.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
	public static final Block AIR = register("air", new Block(Properties.of().air()));
	public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6f)));
	public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f)));
	public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6f)));
	/**
	 * Farmland and the dirt path drop nothing here, as they have no loot table, while Minecraft's
	 * tables for both drop dirt.
	 */
	public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(0.6f).noLootTable()));
	public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(0.65f).noLootTable()));
	public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2f, 3f)));
	/**
	 * Slab, stairs, bed, chest, candle and sea pickle are plain blocks here, with a full-cube
	 * shape and the default state on placement whatever their properties; Minecraft gives each its
	 * own shapes and behaviour.
	 */
	public static final Block OAK_SLAB = register("oak_slab", with(Properties.of().strength(2f, 3f), BlockStateProperties.SLAB_TYPE, BlockStateProperties.WATERLOGGED));
	public static final Block OAK_STAIRS = register("oak_stairs", with(Properties.of().strength(2f, 3f), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.STAIRS_SHAPE, BlockStateProperties.WATERLOGGED));
	public static final Block OAK_DOOR = register("oak_door", new Block(Properties.of().strength(3f).noOcclusion()) {
		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.DOUBLE_BLOCK_HALF, BlockStateProperties.OPEN);
		}

		/** The lower half stands on a solid block, the upper half on its lower half. */
		@Override
		public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
			if (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER)
				return isSturdy(level, pos.below());
			BlockState below = level.getBlockState(pos.below());
			return below.is(this) && below.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
		}
	});
	public static final Block RED_BED = register("red_bed", with(Properties.of().strength(0.2f).noOcclusion(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.BED_PART));
	public static final Block CHEST = register("chest", with(Properties.of().strength(2.5f).noOcclusion(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.CHEST_TYPE, BlockStateProperties.WATERLOGGED));
	public static final Block CANDLE = register("candle", with(Properties.of().strength(0.1f).noOcclusion(), BlockStateProperties.CANDLES, BlockStateProperties.LIT, BlockStateProperties.WATERLOGGED));
	public static final Block SEA_PICKLE = register("sea_pickle", with(Properties.of().noOcclusion(), BlockStateProperties.PICKLES, BlockStateProperties.WATERLOGGED));
	public static final Block SNOW = register("snow", new Block(Properties.of().strength(0.1f).noOcclusion()) {
		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(BlockStateProperties.LAYERS);
		}

		/** A single layer of snow gives way to whatever is placed there. */
		@Override
		public boolean canBeReplaced(BlockState state) {
			return state.getValue(BlockStateProperties.LAYERS) == 1;
		}

		@Override
		public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return box(0, 0, 0, 16, 2 * state.getValue(BlockStateProperties.LAYERS), 16);
		}
	});
	public static final Block TORCH = register("torch", new Block(Properties.of().noOcclusion()) {
		/** A torch needs a solid block under it. */
		@Override
		public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
			return isSturdy(level, pos.below());
		}

		@Override
		public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return box(6, 0, 6, 10, 10, 10);
		}
	});
	public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().strength(100f)));
	public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1f, 3600000f)));
	/**
	 * This command block holds no block entity, unlike Minecraft's, which is an entity block.
	 */
	public static final Block COMMAND_BLOCK = register("command_block", new CommandBlock(Properties.of().strength(-1f, 3600000f)));
	public static final Block SPAWNER = register("spawner", new Block(Properties.of().strength(5f).noOcclusion()));
	public static final Block TRIAL_SPAWNER = register("trial_spawner", new Block(Properties.of().strength(50f).noOcclusion()));
	public static final Block FIRE = register("fire", new Block(Properties.of().replaceable().noLootTable()) {
		@Override
		public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return net.minecraft.world.phys.shapes.Shapes.empty();
		}
	});

	private Blocks() {
	}

	private static Block register(String name, Block block) {
		return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
	}

	/** A plain block with the given state properties. */
	private static Block with(Properties properties, Property<?>... stateProperties) {
		return new Block(properties) {
			@Override
			protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
				builder.add(stateProperties);
			}
		};
	}

	/** A command block: only operators may handle it. */
	private static final class CommandBlock extends Block implements GameMasterBlock {
		CommandBlock(Properties properties) {
			super(properties);
		}
	}
}
