// Stand-in for Minecraft's server level: chunk loading and forcing, world border, game rules, spawn protection, and syncing blocks to the clients that watch them.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ServerLevel extends Level {
	/** Chunks around the spawn that stay loaded. */
	public static final int SPAWN_RADIUS = 4;
	/** Chunks a player watches in each direction. */
	public static final int VIEW_DISTANCE = 8;

	private final MinecraftServer server;
	private final ServerChunkCache chunkSource = new ServerChunkCache(this);
	private final WorldBorder worldBorder = new WorldBorder();
	private final GameRules gameRules = new GameRules();
	private final LongArrayList pendingLoads = new LongArrayList();
	/** Block entities of unloaded chunks, in their saved form. */
	private final Map<BlockPos, CompoundTag> unloadedBlockEntities = new HashMap<>();

	public ServerLevel(MinecraftServer server) {
		super(false);
		this.server = server;
		for (int cx = -SPAWN_RADIUS; cx <= SPAWN_RADIUS; cx++)
			for (int cz = -SPAWN_RADIUS; cz <= SPAWN_RADIUS; cz++)
				loadedChunks.add(chunkKey(cx, cz));
	}

	public MinecraftServer getServer() { return server; }
	public ServerChunkCache getChunkSource() { return chunkSource; }
	public WorldBorder getWorldBorder() { return worldBorder; }
	public GameRules getGameRules() { return gameRules; }

	public List<ServerPlayer> players() {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers())
			if (player.level() == this)
				out.add(player);
		return out;
	}

	/**
	 * Builds a new LevelChunk on each call, loaded or not. Minecraft returns the chunk source's
	 * cached chunk, loading or generating it first.
	 */
	public LevelChunk getChunk(int cx, int cz) {
		return new LevelChunk(this, new ChunkPos(cx, cz));
	}

	/** Loads the chunk on the next tick (a forced chunk asks for this). */
	public void requestChunkLoad(int cx, int cz) {
		if (!hasChunk(cx, cz))
			pendingLoads.add(chunkKey(cx, cz));
	}

	/** Loads a chunk now: its saved block entities come back and run onLoad. */
	public void loadChunk(int cx, int cz) {
		if (!loadedChunks.add(chunkKey(cx, cz)))
			return;
		unloadedBlockEntities.entrySet().removeIf(entry -> {
			BlockPos pos = entry.getKey();
			if (pos.getX() >> 4 != cx || pos.getZ() >> 4 != cz)
				return false;
			BlockState state = getBlockState(pos);
			if (state.getBlock() instanceof EntityBlock entityBlock) {
				BlockEntity be = entityBlock.newBlockEntity(pos, state);
				if (be != null) {
					be.setLevel(this);
					be.loadWithComponents(entry.getValue());
					addBlockEntity(be);
				}
			}
			return true;
		});
		for (ServerPlayer player : players())
			updateWatching(player);
	}

	public boolean isForced(int cx, int cz) {
		for (TicketController controller : RegisterTicketControllersEvent.CONTROLLERS)
			if (controller.isForced(this, cx, cz))
				return true;
		return false;
	}

	/** Unloads a chunk nobody keeps: its block entities are saved and leave the level. False when a ticket keeps it. */
	public boolean unloadChunk(int cx, int cz) {
		if (isForced(cx, cz) || !hasChunk(cx, cz))
			return false;
		for (BlockEntity be : blockEntitiesIn(cx, cz)) {
			unloadedBlockEntities.put(be.getBlockPos(), be.saveWithoutMetadata());
			unloadBlockEntity(be);
		}
		loadedChunks.remove(chunkKey(cx, cz));
		long key = chunkKey(cx, cz);
		for (ServerPlayer player : players())
			if (player.watchedChunks.remove(key) && player.connection != null) {
				Connection connection = player.connection;
				connection.sendClientPacket(() -> connection.clientLevel.dropChunk(cx, cz));
			}
		return true;
	}

	/** Sends a player every loaded chunk within view that it does not watch yet. */
	public void updateWatching(ServerPlayer player) {
		int pcx = (int) Math.floor(player.getX()) >> 4, pcz = (int) Math.floor(player.getZ()) >> 4;
		for (int cx = pcx - VIEW_DISTANCE; cx <= pcx + VIEW_DISTANCE; cx++)
			for (int cz = pcz - VIEW_DISTANCE; cz <= pcz + VIEW_DISTANCE; cz++)
				if (hasChunk(cx, cz) && player.watchedChunks.add(chunkKey(cx, cz)))
					sendChunk(player, cx, cz);
	}

	private void sendChunk(ServerPlayer player, int cx, int cz) {
		Connection connection = player.connection;
		if (connection != null) {
			List<Runnable> packets = new ArrayList<>();
			packets.add(() -> connection.clientLevel.loadChunk(cx, cz));
			blocks.forEach((pos, state) -> {
				if (pos.getX() >> 4 == cx && pos.getZ() >> 4 == cz)
					packets.add(() -> connection.clientLevel.setBlock(pos, state, Block.UPDATE_ALL));
			});
			for (BlockEntity be : blockEntitiesIn(cx, cz)) {
				CompoundTag tag = be.getUpdateTag(net.minecraft.core.HolderLookup.Provider.EMPTY);
				packets.add(() -> connection.clientLevel.handleBlockEntityData(be.getBlockPos(), tag));
			}
			packets.forEach(connection::sendClientPacket);
		}
		NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, getChunk(cx, cz), this));
	}

	private List<Connection> watchers(BlockPos pos) {
		List<Connection> out = new ArrayList<>();
		long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
		for (ServerPlayer player : players())
			if (player.connection != null && player.watchedChunks.contains(key))
				out.add(player.connection);
		return out;
	}

	@Override
	protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state, int flags) {
		if ((flags & Block.UPDATE_CLIENTS) == 0)
			return;
		for (Connection connection : watchers(pos)) {
			connection.sendClientPacket(() -> connection.clientLevel.setBlock(pos, state, Block.UPDATE_ALL));
			BlockEntity be = getBlockEntity(pos);
			if (be != null)
				sendBlockEntityData(connection, be);
		}
	}

	private static void sendBlockEntityData(Connection connection, BlockEntity be) {
		Packet<ClientGamePacketListener> packet = be.getUpdatePacket();
		if (packet != null)
			connection.sendClientPacket(() -> packet.handle(connection.clientLevel));
	}

	/**
	 * Sends only block entity data, never the block state. Minecraft marks the position in its
	 * chunk holder, which then sends both.
	 */
	@Override
	public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState state, int flags) {
		BlockEntity be = getBlockEntity(pos);
		if (be != null)
			for (Connection connection : watchers(pos))
				sendBlockEntityData(connection, be);
	}

	/** Spawn protection: near the spawn only operators may change blocks. */
	@Override
	public boolean mayInteract(Player player, BlockPos pos) {
		// Protection is measured from x 0, z 0 and applies in any level. Minecraft's dedicated
		// server measures from the level's spawn point, only in the overworld, and skips
		// protection while no operator is listed.
		int radius = server.spawnProtection;
		if (radius > 0 && Math.abs(pos.getX()) <= radius && Math.abs(pos.getZ()) <= radius
				&& !server.getPlayerList().isOp(player.nameAndId()))
			return false;
		return worldBorder.isWithinBounds(pos);
	}

	/** An entity joins unless a listener of EntityJoinLevelEvent cancels it. */
	@Override
	public void addFreshEntity(Entity entity) {
		if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled())
			super.addFreshEntity(entity);
	}

	/** One tick: forced chunks load, game time moves on, block entities tick, players see new chunks. */
	public void tick() {
		// Entities, weather and random block ticks are not run here as they are in Minecraft's
		// level tick.
		LongSet loads = new LongOpenHashSet(pendingLoads);
		pendingLoads.clear();
		for (long key : loads)
			loadChunk(ChunkPos.x(key), ChunkPos.z(key));
		gameTime++;
		tickBlockEntities();
	}
}
