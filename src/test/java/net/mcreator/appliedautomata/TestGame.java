package net.mcreator.appliedautomata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.init.AppliedautomataModBlocks;
import net.mcreator.appliedautomata.init.AppliedautomataModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Game;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Starts the stand-in game for a test and collects what the mod logs. */
public final class TestGame {
	/** "LEVEL message" for every line logged since the JVM started. */
	public static final List<String> LOG = new CopyOnWriteArrayList<>();

	static {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		AbstractAppender appender = new AbstractAppender("test-capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				LOG.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		context.getConfiguration().getRootLogger().addAppender(appender, null, null);
		context.updateLoggers();
	}

	private TestGame() {
	}

	private static Game running;

	/** A fresh game directory (with schematics/ and, when given, a server config) and a started game. */
	public static Game start(String serverConfig) {
		try {
			Path dir = Files.createTempDirectory("appliedautomata-game");
			Files.createDirectories(dir.resolve("schematics"));
			if (serverConfig != null) {
				Files.createDirectories(dir.resolve("serverconfig"));
				Files.writeString(dir.resolve("serverconfig/appliedautomata-server.toml"), serverConfig);
			}
			if (running != null)
				running.stop();
			running = Game.start(dir);
			return running;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Game start() {
		return start(null);
	}

	/** The player places a station on top of {@code ground} facing along {@code yaw}; answers its block entity. */
	public static DroneStationBlockEntity placeStation(Game game, ServerPlayer player, BlockPos ground) {
		game.give(player, new ItemStack(AppliedautomataModBlocks.DRONE_STATION.get()));
		game.useItemOn(player, ground, Direction.UP);
		return (DroneStationBlockEntity) game.level.getBlockEntity(ground.above());
	}

	/** Plain right-click on the station with an empty hand: the session and, on the client, the screen. */
	public static void open(Game game, ServerPlayer player, BlockPos station) {
		game.give(player, ItemStack.EMPTY);
		player.setShiftKeyDown(false);
		game.useItemOn(player, station, Direction.UP);
	}

	/** Ticks, waits until the schematic parser thread has finished what it was given, and ticks again. */
	public static void settle(Game game) {
		game.tick(2);
		BlueprintParser.parseAsync(new byte[0]).handle((blueprint, error) -> null).join();
		game.tick(3);
	}

	public static ItemStack wand() {
		return new ItemStack(AppliedautomataModItems.ARCHITECTS_WAND.get());
	}
}
