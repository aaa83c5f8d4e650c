// Stand-in host: runs the server and its clients in one thread, like single player, and performs players' actions as the game does.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class Game {
	public final MinecraftServer server;
	public final ServerLevel level;
	public final Path gameDirectory;

	private Game(Path gameDirectory) {
		this.gameDirectory = gameDirectory;
		ModLoader.load();
		server = new MinecraftServer();
		level = server.overworld();
		for (TicketController controller : RegisterTicketControllersEvent.CONTROLLERS)
			controller.validate(level);
		ModLoader.loadServerConfigs(gameDirectory);
		Minecraft.getInstance().gameDirectory = gameDirectory.toFile();
	}

	/** Loads the mods (once) and starts a server with a flat world. */
	public static Game start(Path gameDirectory) {
		return new Game(gameDirectory);
	}

	/** Logs a player in at (x, 0, z) with a client of its own; the first player's client is the local one. */
	public ServerPlayer login(String name, double x, double z) {
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
		player.setPos(x, 0, z);
		ClientLevel clientLevel = new ClientLevel();
		clientLevel.setGameTime(level.getGameTime());
		LocalPlayer local = new LocalPlayer(clientLevel, player.getGameProfile());
		local.setPos(x, 0, z);
		player.connection = new Connection(player, local, clientLevel);
		if (Connection.current() == null)
			player.connection.makeCurrent();
		server.getPlayerList().add(player);
		level.updateWatching(player);
		return player;
	}

	public ServerPlayer login(String name) {
		return login(name, 0.5, 0.5);
	}

	/** The client leaves (LoggingOut on its side), then the server drops the player (PlayerLoggedOutEvent). */
	public void logout(ServerPlayer player) {
		Connection connection = player.connection;
		if (connection != null) {
			connection.makeCurrent();
			NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
		}
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
		server.getPlayerList().remove(player);
		player.connection = null;
		Connection.clearCurrent();
		List<Connection> rest = server.connections();
		if (!rest.isEmpty())
			rest.get(0).makeCurrent();
	}

	public void op(ServerPlayer player) {
		server.getPlayerList().op(player.nameAndId());
		if (player.connection != null)
			player.connection.localPlayer.permissionLevel = 4;
	}

	/** One game tick: the server, then every client (the local client last, with its screen). */
	public void tick() {
		server.tick();
		List<Connection> connections = server.connections();
		Connection local = Connection.current();
		for (Connection connection : connections)
			if (connection != local) {
				connection.processClientSide();
				connection.clientLevel.tick();
			}
		if (local != null && connections.contains(local)) {
			local.processClientSide();
			Minecraft.getInstance().tick();
		}
	}

	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++)
			tick();
	}

	/** Ticks until the condition holds; false when it still doesn't after {@code maxTicks}. */
	public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
		for (int i = 0; i < maxTicks; i++) {
			if (condition.getAsBoolean())
				return true;
			tick();
		}
		return condition.getAsBoolean();
	}

	public void stop() {
		for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers()))
			logout(player);
		server.stop();
	}

	/** Puts a stack in the player's main hand (and the same on its client). */
	public void give(ServerPlayer player, ItemStack stack) {
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		if (player.connection != null)
			player.connection.localPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
	}

	/**
	 * Right-clicks a block face with the main hand, as the game does: RightClickBlock on the client, then on
	 * the server; unless cancelled, the held item's useOn runs on both sides. Answers the server's result.
	 */
	public InteractionResult useItemOn(ServerPlayer player, BlockPos pos, Direction face) {
		Connection connection = player.connection;
		if (connection != null) {
			connection.makeCurrent();
			LocalPlayer local = connection.localPlayer;
			local.setShiftKeyDown(player.isShiftKeyDown());
			local.setPos(player.getX(), player.getY(), player.getZ());
			local.setYRot(player.getYRot());
			use(local, connection.clientLevel, pos, face);
		}
		return use(player, level, pos, face);
	}

	private static InteractionResult use(Player player, Level level, BlockPos pos, Direction face) {
		PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, face));
		if (event.isCanceled())
			return event.getCancellationResult();
		ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
		if (event.getUseItem() == TriState.FALSE || stack.isEmpty())
			return InteractionResult.PASS;
		return stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, pos, face));
	}

	/** Uses the held item in the air, on the client and then on the server. */
	public InteractionResult useItem(ServerPlayer player) {
		Connection connection = player.connection;
		if (connection != null) {
			connection.makeCurrent();
			LocalPlayer local = connection.localPlayer;
			local.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(connection.clientLevel, local, InteractionHand.MAIN_HAND);
		}
		return player.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(level, player, InteractionHand.MAIN_HAND);
	}

	/** Breaks a block as the player: the break event, then the block goes, dropping its items outside creative. */
	public boolean breakBlock(ServerPlayer player, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		BlockEvent.BreakEvent event = CommonHooks.fireBlockBreak(level, player.gameMode(), player, pos, state);
		if (event.isCanceled() || state.getDestroySpeed(level, pos) < 0 && !player.isCreative())
			return false;
		return level.destroyBlock(pos, !player.isCreative(), player);
	}

	/** The block entity of the same block on the player's client. */
	public <T> T clientBlockEntity(ServerPlayer player, BlockPos pos, Class<T> type) {
		Object be = player.connection == null ? null : player.connection.clientLevel.getBlockEntity(pos);
		return type.isInstance(be) ? type.cast(be) : null;
	}

	/** Draws one frame of the local client's level as seen from the camera, and answers what was drawn. */
	public net.minecraft.client.renderer.SubmitNodeCollector renderFrame(net.minecraft.client.renderer.state.level.CameraRenderState camera) {
		if (renderers == null)
			renderers = new net.minecraft.client.renderer.blockentity.BlockEntityRenderers(ModLoader.RENDERERS.blockEntityProviders(), Minecraft.getInstance().font);
		return renderers.renderFrame(Minecraft.getInstance().level, camera, 0f);
	}

	private net.minecraft.client.renderer.blockentity.BlockEntityRenderers renderers;

	/** Sets a block on the server with the usual flags (clients are told). */
	public void setBlock(BlockPos pos, BlockState state) {
		level.setBlock(pos, state, Block.UPDATE_ALL);
	}
}
