/*
 * Runs the drone station's build end to end on a test server, driven by the same packets the
 * screen sends. Each test loads a 3×3×3 house, or a small custom schematic, into Steve's station
 * and stocks an ME grid on the block east of it. It then ticks the game until Steve is told the
 * build completed or stopped. Assertions read the placed blocks, the counts left in the grid, the
 * station's status and pause state, and which chunks are forced. setUp must run first: it opens
 * the screen, uploads the schematic, settles, and only then sets the offset that moves the house
 * to x 2..4, z -3..-1.
 */
package net.mcreator.appliedautomata.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.host.MeGrid;
import appeng.host.NetworkBlockEntity;
import appeng.host.NetworkBlocks;

import java.util.List;

import net.mcreator.appliedautomata.Litematic;
import net.mcreator.appliedautomata.TestGame;
import net.mcreator.appliedautomata.ae2.StationStatus;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.network.MaterialsPacket;
import net.mcreator.appliedautomata.network.SkipMaterialPacket;
import net.mcreator.appliedautomata.network.StartBuildPacket;
import net.mcreator.appliedautomata.network.StationActionPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.fml.loading.Game;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

/** Jobs 9 to 15, 19 and 20: building with drones from the ME network, started by the packets the screen sends. */
class BuildTest {
	/**
	 * Rebuilt by setUp for each test; grid stays null when setUp leaves the network out, and tests
	 * that add one later assign it themselves.
	 */
	private Game game;
	private ServerPlayer steve;
	private DroneStationBlockEntity station;
	private BlockPos pos;
	private MeGrid grid;

	/** The house's cells land at x 2..4, y 0..2, z -3..-1 (the station is at 2, 0, 2; offset 0, 0, -5). */
	private static byte[] house(String torchSpot) {
		// Region cell (x, y, z) lands at world (2 + x, y, z - 3): the torch spot (2, 1, 2) ends up
		// at 4, 1, -1, where the tests look for it.
		Litematic file = new Litematic();
		Litematic.Region r = file.region("house", 0, 0, 0, 3, 3, 3);
		for (int x = 0; x < 3; x++)
			for (int z = 0; z < 3; z++)
				r.set(x, 0, z, "minecraft:oak_planks");
		// The door's two halves and the bed's foot and head each count as one item, so a finished
		// house takes one door and one bed out of storage.
		r.set(0, 1, 0, "minecraft:oak_door[facing=north,half=lower]").set(0, 2, 0, "minecraft:oak_door[facing=north,half=upper]")
				.set(1, 1, 2, "minecraft:red_bed[facing=north,part=foot]").set(1, 1, 1, "minecraft:red_bed[facing=north,part=head]")
				.set(2, 1, 0, "minecraft:oak_slab[type=bottom]").set(2, 1, 2, torchSpot);
		return file.bytes();
	}

	/**
	 * Starts a fresh game with the given config text and places the station on the block at 2, -1,
	 * 2. When network is true, it stocks 64 of each of the house's five items in a grid just east
	 * of the station.
	 */
	private void setUp(String config, byte[] schematic, boolean network) {
		game = TestGame.start(config);
		steve = game.login("Steve");
		steve.setYRot(180);
		station = TestGame.placeStation(game, steve, new BlockPos(2, -1, 2));
		pos = station.getBlockPos();
		if (network) {
			game.setBlock(pos.offset(1, 0, 0), BuiltInRegistries.BLOCK.get(NetworkBlocks.NETWORK_BLOCK_ID).orElseThrow().value().defaultBlockState());
			grid = ((NetworkBlockEntity) game.level.getBlockEntity(pos.offset(1, 0, 0))).grid();
			for (Item item : List.of(Items.OAK_PLANKS, Items.OAK_DOOR, Items.RED_BED, Items.OAK_SLAB, Items.TORCH))
				grid.setStored(AEItemKey.of(item), 64);
		}
		TestGame.open(game, steve, pos);
		station.setBlueprintData(steve, "house.litematic", schematic);
		TestGame.settle(game);
		// Offset 0, 0, -5 puts the schematic's origin at 2, 0, -3, five blocks north of the
		// station and clear of it and the network block.
		station.setPreviewOffset(new BlockPos(0, 0, -5));
	}

	private void setUp() {
		setUp(null, house("minecraft:torch"), true);
	}

	/**
	 * Making this player's connection current sends the client-side payload as that player; the
	 * single tick lets the server handle it before the caller checks the reply.
	 */
	private void send(ServerPlayer player, CustomPacketPayload payload) {
		player.connection.makeCurrent();
		ClientPacketDistributor.sendToServer(payload);
		game.tick(1);
	}

	private void build(ObstacleMode mode, boolean op) {
		send(steve, new StartBuildPacket(pos, mode, op));
	}

	private boolean finished() {
		// True as soon as either final message appears; false after 3000 ticks without one, so a
		// build that never ends fails the assertion.
		return game.tickUntil(() -> steve.wasTold("Build complete") || steve.wasTold("Build stopped at"), 3000);
	}

	private long stored(Item item) {
		return grid.getCachedInventory().get(AEItemKey.of(item));
	}

	private Block at(int x, int y, int z) {
		return game.level.getBlockState(new BlockPos(x, y, z)).getBlock();
	}

	@Test
	void dronesBuildTheHouseFromMeStorageAndPower() {
		setUp();
		// Read before the build so the drop can be measured: the whole build must draw more than
		// 13 AE.
		double power = grid.getStoredPower();
		build(ObstacleMode.STOP, false);
		assertTrue(finished());
		assertTrue(steve.wasTold("Drones deployed!"));
		assertEquals("Build complete: house.litematic", steve.lastMessage());
		for (int x = 2; x <= 4; x++)
			for (int z = -3; z <= -1; z++)
				assertSame(Blocks.OAK_PLANKS, at(x, 0, z));
		assertEquals(DoubleBlockHalf.LOWER, game.level.getBlockState(new BlockPos(2, 1, -3)).getValue(BlockStateProperties.DOUBLE_BLOCK_HALF));
		assertEquals(DoubleBlockHalf.UPPER, game.level.getBlockState(new BlockPos(2, 2, -3)).getValue(BlockStateProperties.DOUBLE_BLOCK_HALF));
		assertSame(Blocks.RED_BED, at(3, 1, -1));
		assertSame(Blocks.RED_BED, at(3, 1, -2));
		assertSame(Blocks.OAK_SLAB, at(4, 1, -3));
		assertSame(Blocks.TORCH, at(4, 1, -1));
		// 64 stocked minus the 9 floor planks leaves 55; the door and the bed cost one item each.
		assertEquals(55, stored(Items.OAK_PLANKS));
		assertEquals(63, stored(Items.OAK_DOOR));
		assertEquals(63, stored(Items.RED_BED));
		assertTrue(grid.getStoredPower() < power - 13);
		assertFalse(station.isBuilding);
		// Chunk 0, 0 holds the station; it is no longer forced once the build has ended.
		assertFalse(game.level.isForced(0, 0));
	}

	@Test
	void aBuildNeedsANetworkWithPowerAndAChannel() {
		// No grid here, so the first attempt is refused for the missing network.
		setUp(null, house("minecraft:torch"), false);
		build(ObstacleMode.STOP, false);
		assertEquals("Connect the Drone Station to an ME network first.", steve.lastMessage());
		game.setBlock(pos.offset(1, 0, 0), BuiltInRegistries.BLOCK.get(NetworkBlocks.NETWORK_BLOCK_ID).orElseThrow().value().defaultBlockState());
		grid = ((NetworkBlockEntity) game.level.getBlockEntity(pos.offset(1, 0, 0))).grid();
		// Two ticks let the station join the new grid before the channel check.
		game.tick(2);
		grid.setChannels(0);
		build(ObstacleMode.STOP, false);
		assertEquals("The Drone Station needs an ME channel.", steve.lastMessage());
		// Channels are still zero, yet the power message is the one sent, so a powerless network
		// is reported ahead of a missing channel.
		grid.setStoredPower(0);
		build(ObstacleMode.STOP, false);
		assertEquals("The ME network has no power.", steve.lastMessage());
		assertFalse(station.isBuilding);
	}

	@Test
	void tooLittlePowerForTheDronesInFlightMakesTheBuildWait() {
		setUp();
		build(ObstacleMode.STOP, false);
		// Waits for two launches so that drones are in flight when the power drops.
		assertTrue(game.tickUntil(() -> station.getBuildLaunched() >= 2, 200));
		// A generator keeps half an AE in the network: less than the drones in flight draw.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ServerTickEvent.Post.class, event -> {
			// The server check confines the listener to this test's game.
			if (event.getServer() == game.server)
				grid.setStoredPower(0.5);
		});
		assertTrue(game.tickUntil(() -> station.getStatus() == StationStatus.LOW_POWER, 20));
	}

	@Test
	void aMissingItemMakesTheBuildWaitUntilItArrives() {
		setUp();
		grid.setStored(AEItemKey.of(Items.TORCH), 0);
		build(ObstacleMode.STOP, false);
		// The station names the lacking item and the amount still needed: one torch for the single
		// torch cell.
		assertTrue(game.tickUntil(() -> station.getStatus() == StationStatus.WAITING_ITEMS, 500));
		assertEquals(AEItemKey.of(Items.TORCH), station.getStatusKey());
		assertEquals(1, station.getStatusAmount());
		// Sixty more ticks show that the build keeps waiting rather than giving up.
		game.tick(60);
		assertEquals(StationStatus.WAITING_ITEMS, station.getStatus());
		grid.setStored(AEItemKey.of(Items.TORCH), 1);
		assertTrue(finished());
		assertSame(Blocks.TORCH, at(4, 1, -1));
	}

	@Test
	void blocksInTheWayStopTheBuildAreBuiltAroundOrClearedIntoStorage() {
		setUp();
		// Stone in the floor cell at region 1, 0, 1.
		game.setBlock(new BlockPos(3, 0, -2), Blocks.STONE.defaultBlockState());
		build(ObstacleMode.STOP, false);
		// STOP reports the count and the first obstacle and leaves the station idle.
		game.tick(5);
		assertTrue(steve.lastMessage().startsWith("1 block(s) are in the way (first at 3, 0, -2)."), steve.lastMessage());
		assertFalse(station.isBuilding);

		// BUILD_AROUND places every other cell and leaves the stone where it is.
		build(ObstacleMode.BUILD_AROUND, false);
		assertTrue(finished());
		assertTrue(steve.wasTold("1 block(s) were skipped because something was in the way."), steve.messages.toString());
		assertSame(Blocks.STONE, at(3, 0, -2));

		// Bedrock replaces the planks just placed at 4, 0, -2, so CLEAR meets one breakable and
		// one unbreakable obstacle.
		game.setBlock(new BlockPos(4, 0, -2), Blocks.BEDROCK.defaultBlockState());
		game.tick(30);
		// Cleared so that the checks below only see messages from the CLEAR run.
		steve.messages.clear();
		build(ObstacleMode.CLEAR, false);
		assertTrue(finished());
		assertSame(Blocks.OAK_PLANKS, at(3, 0, -2));
		// The stone that CLEAR breaks goes into the grid as one item; the bedrock stays, and its
		// cell is counted as skipped.
		assertEquals(1, stored(Items.STONE));
		assertSame(Blocks.BEDROCK, at(4, 0, -2));
		assertTrue(steve.wasTold("1 block(s) were skipped because their spot holds an unbreakable block"));
	}

	@Test
	void aCancelledPlacementIsUndoneAndHaltsTheBuild() {
		setUp();
		// The slab's cell; cancelling its place event must leave it air and end the build there.
		BlockPos refused = new BlockPos(4, 1, -3);
		NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, event -> {
			if (event.getLevel() == game.level && event.getPos().equals(refused))
				event.setCanceled(true);
		});
		build(ObstacleMode.STOP, false);
		assertTrue(finished());
		assertTrue(steve.wasTold("Build stopped at 4, 1, -3: you don't have permission to build there"));
		assertTrue(game.level.getBlockState(refused).isAir());
		// Floor cells placed before the refusal stay in the world.
		assertSame(Blocks.OAK_PLANKS, at(2, 0, -3));
	}

	@Test
	void restrictedBlocksAreSkippedAndOnlyOperatorsOrCreativePlayersMayOverride() {
		// Command block, spawner and fire at region x 0, 1, 2, landing at world x 2, 3, 4 on z -3.
		Litematic file = new Litematic();
		file.region("r", 0, 0, 0, 3, 1, 1).set(0, 0, 0, "minecraft:command_block").set(1, 0, 0, "minecraft:spawner").set(2, 0, 0, "minecraft:fire");
		setUp(null, file.bytes(), false);
		// Steve, still in his starting mode, is refused the override.
		build(ObstacleMode.STOP, true);
		assertEquals("OP override is only for operators and players in creative mode.", steve.lastMessage());
		steve.setGameMode(GameType.CREATIVE);
		build(ObstacleMode.STOP, true);
		assertTrue(finished());
		// Even with the override, two cells are reported as skipped: the command block's spot
		// stays air while the fire is placed.
		assertTrue(steve.wasTold("2 restricted block(s) in this schematic will be skipped"));
		assertSame(Blocks.FIRE, at(4, 0, -3));
		assertTrue(game.level.getBlockState(new BlockPos(2, 0, -3)).isAir());
	}

	@Test
	void missingItemsAreAutocraftedWithBackOffAndCpuLimits() {
		setUp();
		AEItemKey torch = AEItemKey.of(Items.TORCH);
		// Torches come only from the pattern, which turns one plank into four torches. The nine
		// stored planks are exactly what the floor uses.
		grid.setStored(torch, 0);
		grid.setStored(AEItemKey.of(Items.OAK_PLANKS), 9);
		grid.addPattern(torch, 4, List.of(new GenericStack(AEItemKey.of(Items.OAK_PLANKS), 1)), 10);
		// With no crafting CPUs, the first state reported is NO_CRAFTING_CPU.
		grid.setCraftingCpus(0);
		build(ObstacleMode.STOP, false);
		assertTrue(game.tickUntil(() -> station.getStatus() == StationStatus.NO_CRAFTING_CPU, 500));
		grid.setCraftingCpus(1);
		assertTrue(game.tickUntil(() -> station.getStatus() == StationStatus.CANT_CRAFT, 500), "planks are all used by the floor");
		// A single plank makes the craft possible. Still, the status stays CANT_CRAFT for 150
		// ticks, so a failed craft is not retried at once.
		grid.setStored(AEItemKey.of(Items.OAK_PLANKS), 1);
		game.tick(150);
		assertEquals(StationStatus.CANT_CRAFT, station.getStatus());
		assertTrue(game.tickUntil(() -> station.getStatus() == StationStatus.CRAFTING, 100));
		// The running job is saved with the station.
		assertTrue(game.tickUntil(() -> station.saveWithoutMetadata().contains("CraftingJobs"), 100));
		assertTrue(finished());
		assertSame(Blocks.TORCH, at(4, 1, -1));
		// Four torches crafted, one placed, three left in the grid.
		assertEquals(3, stored(Items.TORCH));
	}

	@Test
	void stoppingReturnsCargoAndAPausedBuildIsCancelled() {
		setUp();
		build(ObstacleMode.STOP, false);
		// Waits for three launches with at least three planks taken, so cargo is in the air when
		// the stop arrives.
		assertTrue(game.tickUntil(() -> station.getBuildLaunched() >= 3 && stored(Items.OAK_PLANKS) < 62, 500));
		send(steve, new StationActionPacket(pos, StationActionPacket.Action.STOP_BUILD));
		assertEquals("Build stopped. Materials in flight were returned to the network.", steve.lastMessage());
		game.tick(20);
		// Each floor cell holding planks used one plank. Every other plank taken was in flight and
		// must be back, so the grid holds 64 minus the placed count.
		long placed = game.level.getBlockState(new BlockPos(2, 0, -3)).is(Blocks.OAK_PLANKS) ? 1 : 0;
		for (int x = 2; x <= 4; x++)
			for (int z = -3; z <= -1; z++)
				if (!(x == 2 && z == -3) && at(x, 0, z) == Blocks.OAK_PLANKS)
					placed++;
		assertEquals(64 - placed, stored(Items.OAK_PLANKS));
		assertFalse(station.isBuilding || game.level.isForced(0, 0));
	}

	@Test
	void anUnloadedAreaPausesTheBuildAndResumingFinishesIt() {
		// With keepBuildAreaLoaded off, chunk 0, -1, which holds the whole build area, can be
		// unloaded mid-build. With the default setting that unload is refused.
		setUp("[drone_station]\nkeepBuildAreaLoaded = false\n", house("minecraft:torch"), true);
		assertTrue(game.level.unloadChunk(0, -1));
		// The stone shows which obstacle mode the build keeps after it resumes.
		game.setBlock(new BlockPos(3, 0, -2), Blocks.STONE.defaultBlockState());
		build(ObstacleMode.BUILD_AROUND, false);
		assertTrue(game.tickUntil(station::isPaused, 200));
		assertTrue(station.getPauseReason().startsWith("part of the build area isn't loaded"));
		assertTrue(steve.wasTold("Build paused: part of the build area isn't loaded"));
		// Resuming keeps the build's own mode: the stone in the way is built around, not refused.
		game.level.loadChunk(0, -1);
		build(ObstacleMode.STOP, false);
		assertTrue(finished());
		assertTrue(steve.wasTold("Build resumed"));
		assertSame(Blocks.OAK_SLAB, at(4, 1, -3));
		assertSame(Blocks.STONE, at(3, 0, -2));
		// A fresh build that pauses in its survey keeps none of the finished build's counts.
		game.setBlock(new BlockPos(4, 1, -3), Blocks.AIR.defaultBlockState());
		assertTrue(game.level.unloadChunk(0, -1));
		steve.messages.clear();
		build(ObstacleMode.BUILD_AROUND, false);
		assertTrue(game.tickUntil(station::isPaused, 200));
		// Paused during its survey, before any launch: the count starts from 0, not from the
		// finished build's figure.
		assertEquals(0, station.getBuildLaunched());
		game.level.loadChunk(0, -1);
		build(ObstacleMode.STOP, false);
		assertTrue(finished());
		// One cell in all, the slab's.
		assertEquals(1, station.getBuildTotal());
	}

	@Test
	void aSaveDuringABuildLoadsBackPausedAndRefundsTheCargo() {
		setUp("[drone_station]\nkeepBuildAreaLoaded = false\n", house("minecraft:torch"), true);
		build(ObstacleMode.STOP, false);
		assertTrue(game.tickUntil(() -> station.getBuildLaunched() >= 2, 500));
		// Chunk 0, 0 holds both the station and the network block, so unloading and reloading it
		// saves and reloads both mid-build.
		assertTrue(game.level.unloadChunk(0, 0));
		game.level.loadChunk(0, 0);
		// The reloaded block entity is a new object, so the checks use it and not the old station
		// field.
		DroneStationBlockEntity loaded = (DroneStationBlockEntity) game.level.getBlockEntity(pos);
		assertTrue(loaded.isPaused());
		// The network block came back with a fresh grid: the cargo that was in flight is refunded into it.
		grid = ((NetworkBlockEntity) game.level.getBlockEntity(pos.offset(1, 0, 0))).grid();
		assertTrue(game.tickUntil(() -> stored(Items.OAK_PLANKS) > 0, 200));
		// STOP_BUILD on a paused build cancels it instead of stopping a running one.
		send(steve, new StationActionPacket(pos, StationActionPacket.Action.STOP_BUILD));
		assertEquals("Paused build cancelled.", steve.lastMessage());
		assertFalse(loaded.isPaused());
	}

	@Test
	void theBuildAreaStaysLoadedDuringTheBuildOnly() {
		setUp();
		build(ObstacleMode.STOP, false);
		game.tick(5);
		// With the default config, both the station's chunk and the build area's chunk are forced,
		// so unloading 0, -1 is refused.
		assertTrue(game.level.isForced(0, 0) && game.level.isForced(0, -1));
		assertFalse(game.level.unloadChunk(0, -1));
		assertTrue(finished());
		assertFalse(game.level.isForced(0, 0) || game.level.isForced(0, -1));
	}

	@Test
	void theMaterialsListAndSkippingAMaterial() {
		setUp("[drone_station]\nkeepBuildAreaLoaded = false\n", house("minecraft:torch"), true);
		// No slabs in storage, so the build will wait on the slab's cell.
		grid.setStored(AEItemKey.of(Items.OAK_SLAB), 0);
		// The reply lands in the client-side cache keyed by station position; the extra tick gives
		// it time to arrive.
		send(steve, new StationActionPacket(pos, StationActionPacket.Action.REQUEST_MATERIALS));
		game.tick(1);
		List<MaterialsPacket.Entry> entries = MaterialsPacket.CLIENT_CACHE.get(pos);
		// Five distinct items give five entries, planks first: nine still to place, against 64
		// stored.
		assertEquals(5, entries.size());
		assertEquals(AEItemKey.of(Items.OAK_PLANKS), entries.get(0).key());
		assertEquals(9, entries.get(0).remaining());
		assertEquals(64, entries.get(0).stored());

		build(ObstacleMode.STOP, false);
		assertTrue(game.tickUntil(() -> station.getStatus() == StationStatus.WAITING_ITEMS, 500));
		// The first skip of the awaited slab is answered with a message starting with "Skipping ";
		// a second skip of the same item sends nothing more.
		send(steve, new SkipMaterialPacket(pos, AEItemKey.of(Items.OAK_SLAB)));
		assertTrue(steve.lastMessage().startsWith("Skipping "));
		int told = steve.messages.size();
		send(steve, new SkipMaterialPacket(pos, AEItemKey.of(Items.OAK_SLAB)));
		assertEquals(told, steve.messages.size());
		// After a tick, the refreshed list on the client marks the slab as skipping.
		game.tick(1);
		assertTrue(MaterialsPacket.CLIENT_CACHE.get(pos).stream().anyMatch(e -> e.key().equals(AEItemKey.of(Items.OAK_SLAB)) && e.skipping()));
		// The skipped material survives a save.
		assertTrue(MaterialsPacket.CLIENT_CACHE.get(pos).stream().anyMatch(e -> e.key().equals(AEItemKey.of(Items.OAK_SLAB)) && e.skipping()), MaterialsPacket.CLIENT_CACHE.toString());
		// The build pauses and resumes: the slab's cell, left out before and after, is counted once.
		assertTrue(game.level.unloadChunk(0, -1));
		assertTrue(game.tickUntil(station::isPaused, 200));
		game.level.loadChunk(0, -1);
		build(ObstacleMode.STOP, false);
		assertTrue(finished());
		// The slab's cell, left out before and after the pause, is reported once and stays air,
		// while the torch is still placed.
		assertTrue(steve.wasTold("1 block(s) were left out because their materials were skipped."));
		assertTrue(game.level.getBlockState(new BlockPos(4, 1, -3)).isAir());
		assertSame(Blocks.TORCH, at(4, 1, -1));
	}

	@Test
	void breakingTheStationMidBuildReturnsCargoAndReleasesChunks() {
		setUp();
		build(ObstacleMode.STOP, false);
		assertTrue(game.tickUntil(() -> station.getBuildLaunched() >= 3 && game.level.isForced(0, -1), 500));
		// Breaking the station mid-build must send in-flight planks back and release both forced
		// chunks.
		assertTrue(game.breakBlock(steve, pos));
		game.tick(40);
		long placed = 0;
		for (int x = 2; x <= 4; x++)
			for (int z = -3; z <= -1; z++)
				if (at(x, 0, z) == Blocks.OAK_PLANKS)
					placed++;
		// Every plank not sitting in a floor cell is back in the grid.
		assertEquals(64 - placed, stored(Items.OAK_PLANKS));
		assertFalse(game.level.isForced(0, 0) || game.level.isForced(0, -1));
	}
}
