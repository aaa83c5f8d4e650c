// Stand-in for Minecraft's block: its states, shape, placement, rotation, survival, item form and drops.
package net.minecraft.world.level.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
	public static final int UPDATE_NEIGHBORS = 1;
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_ALL = 3;
	public static final int UPDATE_KNOWN_SHAPE = 16;

	private static final List<BlockState> BY_ID = new ArrayList<>();
	private static final Map<BlockState, Integer> IDS = new java.util.IdentityHashMap<>();

	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultState;
	@Nullable private Item item;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(builder);
		stateDefinition = builder.create();
		defaultState = stateDefinition.any();
	}

	public static synchronized void registerStateId(BlockState state) {
		IDS.put(state, BY_ID.size());
		BY_ID.add(state);
	}

	public static synchronized int getId(@Nullable BlockState state) {
		return state == null ? 0 : IDS.getOrDefault(state, 0);
	}

	public static synchronized BlockState stateById(int id) {
		return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState();
	}

	public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
		return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
	}

	public static boolean isShapeFullBlock(VoxelShape shape) {
		return shape.isFullBlock();
	}

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
	}

	protected final void registerDefaultState(BlockState state) {
		defaultState = state;
	}

	public final BlockState defaultBlockState() {
		return defaultState;
	}

	public StateDefinition<Block, BlockState> getStateDefinition() {
		return stateDefinition;
	}

	/** One shape per state, worked out once. */
	protected Function<BlockState, VoxelShape> getShapeForEachState(Function<BlockState, VoxelShape> shaper) {
		Map<BlockState, VoxelShape> shapes = new HashMap<>();
		for (BlockState state : stateDefinition.getPossibleStates())
			shapes.put(state, shaper.apply(state));
		return shapes::get;
	}

	public boolean isAirBlock() {
		return properties.air;
	}

	public float defaultDestroyTime() {
		return properties.destroyTime;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	@Override
	public Item asItem() {
		Items.AIR.getClass();
		return item == null ? Items.AIR : item;
	}

	public MutableComponent getName() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return Component.translatable(id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath());
	}

	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return properties.air ? Shapes.empty() : Shapes.block();
	}

	public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return getShape(state, level, pos, context);
	}

	public boolean propagatesSkylightDown(BlockState state) {
		return !properties.canOcclude;
	}

	public int getLightDampening(BlockState state) {
		return properties.canOcclude ? 15 : 0;
	}

	@Nullable
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return defaultBlockState();
	}

	/** Turns the horizontal facing, where the block has one. */
	public BlockState rotate(BlockState state, Rotation rotation) {
		// Every block with a horizontal facing turns here, whereas Minecraft's base method returns
		// the state unchanged and only block classes that override it turn.
		return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
				? state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)))
				: state;
	}

	public BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring turns any horizontal facing here, whereas Minecraft's base method leaves the
		// state as it is.
		return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
				? state.rotate(mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)))
				: state;
	}

	@Nullable
	public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
		return null;
	}

	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
	}

	public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
		return false;
	}

	public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	public boolean canBeReplaced(BlockState state) {
		return properties.replaceable;
	}

	public FluidState getFluidState(BlockState state) {
		// Any state whose waterlogged property is true reports a water source here; Minecraft's
		// base method always gives an empty fluid and leaves water to waterloggable block classes.
		return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
				? Fluids.WATER.getSource() : Fluids.EMPTY.defaultFluidState();
	}

	/** A solid full block that can hold a torch or a door on top. */
	public static boolean isSturdy(BlockGetter level, BlockPos pos) {
		BlockState below = level.getBlockState(pos);
		return !below.isAir() && !below.canBeReplaced() && below.getShape(level, pos).isFullBlock();
	}

	/** What breaking the block yields: its loot table's items when it has one, else its own item. */
	public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity breaker, ItemStack tool) {
		return state.getBlock().lootDrops(state);
	}

	protected List<ItemStack> lootDrops(BlockState state) {
		List<ItemStack> drops = new ArrayList<>();
		if (properties.noLoot)
			return drops;
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		JsonObject table = id == null ? null : lootTable(id);
		if (table == null) {
			if (asItem() != Items.AIR)
				drops.add(new ItemStack(this));
			return drops;
		}
		// Only each entry's item name is read, one item per entry; unlike Minecraft's loot tables,
		// rolls, conditions, functions and the tool and breaker have no effect.
		for (JsonElement pool : table.getAsJsonArray("pools"))
			for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
				ItemStack stack = ItemStack.byId(entry.getAsJsonObject().get("name").getAsString(), 1);
				if (!stack.isEmpty())
					drops.add(stack);
			}
		return drops;
	}

	@Nullable
	private static JsonObject lootTable(Identifier id) {
		String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
		try (InputStream in = Block.class.getClassLoader().getResourceAsStream(path)) {
			return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** Drops a stack as an item entity at the block's centre. */
	public static void popResource(Level level, BlockPos pos, ItemStack stack) {
		// The item lands exactly at the centre; Minecraft adds a small random offset and skips
		// drops when the tile-drops game rule is off.
		if (!level.isClientSide() && !stack.isEmpty())
			level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
	}

	@Override
	public String toString() {
		// Gives only the registry key, where Minecraft wraps it as Block{key}.
		return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
	}
}
