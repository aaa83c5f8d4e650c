// Stand-in for Minecraft's player on the server: game mode, operator permissions, watched chunks and its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
	private final MinecraftServer server;
	private GameType gameMode = GameType.SURVIVAL;
	@Nullable public Connection connection;
	/** Chunks this player's client has been sent. */
	public final LongSet watchedChunks = new LongOpenHashSet();

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, profile);
		this.server = server;
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	public MinecraftServer getServer() {
		return server;
	}

	public GameType gameMode() {
		return gameMode;
	}

	public void setGameMode(GameType mode) {
		gameMode = mode;
		getAbilities().instabuild = mode == GameType.CREATIVE;
		getAbilities().mayBuild = !mode.isBlockPlacingRestricted();
		if (connection != null)
			connection.localPlayer.gameMode = mode;
	}

	@Override
	public boolean isSpectator() {
		return gameMode == GameType.SPECTATOR;
	}

	@Override
	public boolean isCreative() {
		return gameMode == GameType.CREATIVE;
	}

	/** Operators hold every permission (level 4). */
	@Override
	public PermissionSet permissions() {
		// Every operator gets level 4 in this stub, while the real server takes the level from the
		// operator entry or the server's operator setting.
		return new PermissionSet(Math.max(permissionLevel, server.getPlayerList().isOp(nameAndId()) ? 4 : 0));
	}
}
