// Stand-in for Minecraft's level: blocks and block entities by position over a flat ground, loaded chunks, game time and tickers.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceKey.<Level>createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld"));
	public static final int MIN_Y = -64;
	public static final int MAX_Y = 320;

	protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
	protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
	private final Map<BlockEntity, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
	protected final LongSet loadedChunks = new LongOpenHashSet();
	/** Entities that joined the level (dropped items). */
	public final List<Entity> entities = new ArrayList<>();
	protected long gameTime;
	private final boolean clientSide;

	protected Level(boolean clientSide) {
		this.clientSide = clientSide;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	public ResourceKey<Level> dimension() {
		// Always the overworld in this stub, while a real level answers with its own dimension.
		return OVERWORLD;
	}

	public long getGameTime() {
		return gameTime;
	}

	public boolean isInsideBuildHeight(int y) {
		return y >= MIN_Y && y < MAX_Y;
	}

	public static long chunkKey(int cx, int cz) {
		return ChunkPos.asLong(cx, cz);
	}

	public boolean hasChunk(int cx, int cz) {
		return loadedChunks.contains(chunkKey(cx, cz));
	}

	public boolean isLoaded(BlockPos pos) {
		return isInsideBuildHeight(pos.getY()) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
	}

	/** The flat ground: bedrock at the bottom, stone, grass on top at y = -1, air from y = 0. */
	public static BlockState groundState(int y) {
		if (y == MIN_Y)
			return Blocks.BEDROCK.defaultBlockState();
		if (y < -1 && y > MIN_Y)
			return Blocks.STONE.defaultBlockState();
		return y == -1 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		// Outside the fixed height range this gives plain air, where the real level gives void
		// air; the real range also comes from the dimension rather than from fixed constants.
		if (!isInsideBuildHeight(pos.getY()))
			return Blocks.AIR.defaultBlockState();
		BlockState state = blocks.get(pos);
		return state != null ? state : groundState(pos.getY());
	}

	@Override
	@Nullable
	public BlockEntity getBlockEntity(BlockPos pos) {
		BlockEntity be = blockEntities.get(pos);
		return be == null || be.isRemoved() ? null : be;
	}

	/** Changes a block; a block entity the old block held is removed, one the new block needs is created and loaded. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (!isInsideBuildHeight(pos.getY()))
			return false;
		pos = pos.immutable();
		BlockState old = getBlockState(pos);
		if (old == state)
			return false;
		blocks.put(pos, state);
		BlockEntity existing = blockEntities.get(pos);
		if (existing != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
			existing.preRemoveSideEffects(pos, old);
			removeBlockEntity(pos);
		}
		if (state.hasBlockEntity()) {
			BlockEntity be = blockEntities.get(pos);
			if (be == null) {
				be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
				if (be != null)
					addBlockEntity(be);
			} else {
				be.setBlockState(state);
			}
		}
		onBlockChanged(pos, old, state, flags);
		return true;
	}

	protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state, int flags) {
	}

	/** Adds a block entity and runs its onLoad, as a chunk does when it takes one in. */
	@SuppressWarnings("unchecked")
	public void addBlockEntity(BlockEntity be) {
		be.setLevel(this);
		be.clearRemoved();
		blockEntities.put(be.getBlockPos(), be);
		BlockState state = be.getBlockState();
		if (state.getBlock() instanceof EntityBlock entityBlock) {
			BlockEntityTicker<BlockEntity> ticker = entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType());
			if (ticker != null)
				tickers.put(be, ticker);
		}
		be.onLoad();
	}

	public void removeBlockEntity(BlockPos pos) {
		BlockEntity be = blockEntities.remove(pos);
		if (be != null) {
			tickers.remove(be);
			be.setRemoved();
		}
	}

	/** Takes a block entity out of the level without removing it, as a chunk unload does. */
	protected void unloadBlockEntity(BlockEntity be) {
		be.onChunkUnloaded();
		blockEntities.remove(be.getBlockPos());
		tickers.remove(be);
	}

	public List<BlockEntity> blockEntitiesIn(int cx, int cz) {
		List<BlockEntity> out = new ArrayList<>();
		for (BlockEntity be : blockEntities.values())
			if (be.getBlockPos().getX() >> 4 == cx && be.getBlockPos().getZ() >> 4 == cz)
				out.add(be);
		return out;
	}

	/** Breaks a block, dropping its items when asked. */
	public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
		BlockState state = getBlockState(pos);
		if (state.isAir())
			return false;
		if (drop && this instanceof net.minecraft.server.level.ServerLevel server)
			for (net.minecraft.world.item.ItemStack stack : Block.getDrops(state, server, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY))
				Block.popResource(this, pos, stack);
		return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	}

	/**
	 * Empty in this stub, while the real level tells the neighbouring blocks of the change.
	 */
	public void updateNeighborsAt(BlockPos pos, Block block) {
	}

	/**
	 * Does nothing in this stub, while the real server level sends the change to the clients
	 * watching the chunk.
	 */
	public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState state, int flags) {
	}

	public boolean mayInteract(Player player, BlockPos pos) {
		// Always true in this stub, while the real server level refuses spawn-protected spots and
		// spots outside the world border.
		return true;
	}

	public void addFreshEntity(Entity entity) {
		entities.add(entity);
	}

	@Nullable
	public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
		return capability.getCapability(blockEntity != null ? blockEntity : getBlockEntity(pos), context);
	}

	@Nullable
	public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
		return capability.getCapability(getBlockEntity(pos), context);
	}

	/** Runs every loaded block entity's ticker once. */
	public void tickBlockEntities() {
		for (Map.Entry<BlockEntity, BlockEntityTicker<BlockEntity>> entry : new ArrayList<>(tickers.entrySet())) {
			BlockEntity be = entry.getKey();
			if (!be.isRemoved() && tickers.containsKey(be) && isLoaded(be.getBlockPos()))
				entry.getValue().tick(this, be.getBlockPos(), be.getBlockState(), be);
		}
	}
}
