/*
 * Defines a metal station block that faces one of four horizontal directions and owns a
 * DroneStationBlockEntity, to which it hands menus, block events and ticking. Only a player who is
 * not a FakePlayer can place it. The block then faces back toward that player, and on the server
 * the placing ServerPlayer claims ownership of the new entity. The outline shape comes from the
 * facing and is built once per state when the block is constructed.
 */
package net.mcreator.appliedautomata.block;

import java.util.function.Function;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;

public class DroneStationBlock extends Block implements EntityBlock {

	/**
	 * Shares HorizontalDirectionalBlock's property, so it only holds the four horizontal
	 * directions that makeShapes switches on.
	 */
	public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
	/**
	 * Filled once in the constructor, so getShape only has to look up the state.
	 */
	private final Function<BlockState, VoxelShape> shapes;

	public DroneStationBlock(BlockBehaviour.Properties properties) {
		super(properties
				.sound(SoundType.METAL)
				.strength(4f, 6f)
				.requiresCorrectToolForDrops()
				.noOcclusion()
				.isRedstoneConductor((state, world, pos) -> false));
		// Must run after super, because getShapeForEachState walks the state definition that the
		// Block constructor builds.
		this.shapes = makeShapes();
		registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	private Function<BlockState, VoxelShape> makeShapes() {
		// Each shape is a solid block with a 3-deep framed recess on the facing side. For NORTH,
		// the body spans z 3..16. A 4-high sill, a 2-high lintel and 3-wide posts at z 0..3 leave
		// an opening at x 3..13, y 4..14.
		return getShapeForEachState(state -> switch (state.getValue(FACING)) {
			case NORTH -> Shapes.or(
					box(0, 0, 3, 16, 16, 16),
					box(0, 0, 0, 16, 4, 3),
					box(0, 14, 0, 16, 16, 3),
					box(13, 4, 0, 16, 14, 3),
					box(0, 4, 0, 3, 14, 3));
			case EAST -> Shapes.or(
					box(0, 0, 0, 13, 16, 16),
					box(13, 0, 0, 16, 4, 16),
					box(13, 14, 0, 16, 16, 16),
					box(13, 4, 13, 16, 14, 16),
					box(13, 4, 0, 16, 14, 3));
			case WEST -> Shapes.or(
					box(3, 0, 0, 16, 16, 16),
					box(0, 0, 0, 3, 4, 16),
					box(0, 14, 0, 3, 16, 16),
					box(0, 4, 0, 3, 14, 3),
					box(0, 4, 13, 3, 14, 16));
			// Covers SOUTH, the only facing left after the three cases above.
			default -> Shapes.or(
					box(0, 0, 0, 16, 16, 13),
					box(0, 0, 13, 16, 4, 16),
					box(0, 14, 13, 16, 16, 16),
					box(0, 4, 13, 3, 14, 16),
					box(13, 4, 13, 16, 14, 16));
		});
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return shapes.apply(state);
	}

	@Override
	public boolean propagatesSkylightDown(BlockState state) {
		return true;
	}

	@Override
	public int getLightDampening(BlockState state) {
		return 0;
	}

	@Override
	public VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// Returns no visual shape, even though getShape returns the framed solid.
		return Shapes.empty();
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// A null state stops the placement, so placement without a player or by a FakePlayer does
		// nothing.
		if (context.getPlayer() != null && !(context.getPlayer() instanceof FakePlayer)) {
			BlockState state = super.getStateForPlacement(context);
			if (state == null)
				return null;
			// Opposite of the placer's look, so the recess faces them. A player looking east gets
			// FACING west.
			return state.setValue(FACING, context.getHorizontalDirection().getOpposite());
		}
		return null;
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rot) {
		return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirrorIn) {
		// Mirroring is done as the rotation the Mirror gives for the current facing, so FACING
		// stays horizontal.
		return state.rotate(mirrorIn.getRotation(state.getValue(FACING)));
	}

	@Override
	public MenuProvider getMenuProvider(BlockState state, Level worldIn, BlockPos pos) {
		BlockEntity tileEntity = worldIn.getBlockEntity(pos);
		// Gives no menu when there is no entity at the position or the entity is not a
		// MenuProvider.
		return tileEntity instanceof MenuProvider menu ? menu : null;
	}

	@Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack itemStack) {
                super.setPlacedBy(level, pos, state, by, itemStack);
                // Runs after super and only on the server. Only a real ServerPlayer can claim the
                // station; other placers leave it unclaimed.
                if (!level.isClientSide() && by instanceof ServerPlayer player && !(player instanceof FakePlayer)
                                && level.getBlockEntity(pos) instanceof DroneStationBlockEntity station)
                        station.claimOwnership(player);
        }

        @Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new DroneStationBlockEntity(pos, state);
	}

	@Override
	public boolean triggerEvent(BlockState state, Level world, BlockPos pos, int eventID, int eventParam) {
		// The super result is dropped, so the event counts as handled only if a block entity
		// exists and accepts it.
		super.triggerEvent(state, world, pos, eventID, eventParam);
		BlockEntity blockEntity = world.getBlockEntity(pos);
		return blockEntity != null && blockEntity.triggerEvent(eventID, eventParam);
	}

	@Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
                // The same ticker is returned for every side and entity type. The instanceof check
                // makes it do nothing for any other entity.
                return (tickLevel, tickPos, tickState, blockEntity) -> {
                        if (blockEntity instanceof DroneStationBlockEntity station)
                                station.tick();
                };
        }
}
