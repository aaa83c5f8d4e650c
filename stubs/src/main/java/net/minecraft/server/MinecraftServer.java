// Stand-in for the game server: one level, the player list, tick count, scheduled tasks and the tick loop.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
	private final PlayerList playerList = new PlayerList();
	private final ServerLevel overworld;
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
	private int tickCount;
	/** Blocks around the spawn point that only operators may change; 0 turns protection off. */
	public int spawnProtection;

	public MinecraftServer() {
		overworld = new ServerLevel(this);
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public int getTickCount() {
		return tickCount;
	}

	/** Runs the task at the start of the next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** One server tick: tasks, what the clients sent, the level, then ServerTickEvent.Post. */
	public void tick() {
		tickCount++;
		for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--)
			tasks.poll().run();
		for (ServerPlayer player : new ArrayList<>(playerList.getPlayers()))
			if (player.connection != null)
				player.connection.processServerSide();
		overworld.tick();
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
	}

	public List<Connection> connections() {
		List<Connection> out = new ArrayList<>();
		for (ServerPlayer player : playerList.getPlayers())
			if (player.connection != null)
				out.add(player.connection);
		return out;
	}

	public void stop() {
		NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
	}
}
