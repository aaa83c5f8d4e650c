/*
 * Tests for moving a drone station's schematic between clients and the server. It covers chunked
 * uploads and when the server adopts them, refused uploads, the offer, request and data exchange
 * that copies the schematic to watching clients, downloads held on the client until their station
 * loads, and syncing of the other station fields. Before each test, start() builds a fresh game,
 * logs Steve in, places a station and opens it for him. The helpers then send an upload through a
 * chosen player's connection and read that player's client-side block entity, so the server copy
 * and each client copy can be compared.
 */
package net.mcreator.appliedautomata.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.appliedautomata.BlueprintParser;
import net.mcreator.appliedautomata.Litematic;
import net.mcreator.appliedautomata.TestGame;
import net.mcreator.appliedautomata.ae2.StationStatus;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.client.BlueprintUploader;
import net.mcreator.appliedautomata.init.AppliedautomataModBlocks;
import net.mcreator.appliedautomata.security.StationAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.Game;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4 (server side), 6 and 17: uploading, sharing with other clients, and the client's copy of the station. */
class TransferTest {
	/**
	 * Payload id of the data chunks sent to clients; tests count it in a client's sent log to see
	 * how many chunks that client received.
	 */
	private static final String DATA = "appliedautomata:blueprint_data";
	private Game game;
	private ServerPlayer steve;
	private DroneStationBlockEntity station;
	private BlockPos pos;

	@BeforeEach
	void start() {
		game = TestGame.start();
		steve = game.login("Steve");
		steve.setYRot(180);
		station = TestGame.placeStation(game, steve, new BlockPos(3, -1, 0));
		pos = station.getBlockPos();
		// Only Steve opens the station, which gives him the session that adoption needs; Alex
		// never opens it, so his upload later is not adopted.
		TestGame.open(game, steve, pos);
	}

	/**
	 * Reads the block entity from the given player's client level, not the server's, so the
	 * asserts check what that client actually holds.
	 */
	private DroneStationBlockEntity client(ServerPlayer player) {
		return game.clientBlockEntity(player, pos, DroneStationBlockEntity.class);
	}

	/**
	 * Counts how many entries in a connection's log of sent payload ids equal the given id.
	 */
	private static long count(List<String> sent, String id) {
		return sent.stream().filter(id::equals).count();
	}

	private void upload(ServerPlayer player, String name, byte[] data) {
		// The client-side sender has no player argument, so the sending connection is chosen here;
		// without this, chunks would go out on whichever connection was made current last.
		player.connection.makeCurrent();
		BlueprintUploader.upload(pos, name, data);
		// Advances the game far enough that the tests can check adoption and the client copies
		// right after this call.
		TestGame.settle(game);
	}

	@Test
	void anUploadGoesUpInChunksAndIsAdoptedAfterTheParse() {
		byte[] file = Litematic.oneBlock("minecraft:stone", 64_000);
		// This range makes the chunk count fixed: chunks hold at most 30,000 bytes, so any size
		// from 60,001 to 90,000 needs exactly three, which the next asserts check.
		assertTrue(file.length > 60_000 && file.length <= 90_000);
		// Read before the upload so the test can prove that adoption changes the revision.
		int revision = station.getBlueprintRevision();
		upload(steve, "house.litematic", file);
		assertEquals(3, count(steve.connection.sentToServer, "appliedautomata:blueprint_upload"));
		assertEquals("house.litematic", station.getBlueprintName());
		assertEquals(new BlockPos(0, 3, -5), station.getPreviewOffset());
		assertNotEquals(revision, station.getBlueprintRevision());
		assertArrayEquals(file, station.getRawBlueprintData());
		assertArrayEquals(file, client(steve).getRawBlueprintData());

		// Too soon after the last one.
		upload(steve, "again.litematic", Litematic.oneBlock("minecraft:dirt"));
		// The message starts with fixed text followed by the wait time, so only the prefix is
		// compared.
		assertTrue(steve.lastMessage().startsWith("Too fast - try again in "), steve.lastMessage());
	}

	@Test
	void badUploadsAreRefusedAndTheOldSchematicStays() {
		byte[] good = Litematic.oneBlock("minecraft:stone");
		upload(steve, "good.litematic", good);
		// Twenty ticks pass so the next upload is not refused as too fast, which would hide the
		// parse error asserted below.
		game.tick(20);
		assertEquals("good.litematic", station.getBlueprintName());
		upload(steve, "bad.litematic", "not a schematic".getBytes());
		assertEquals("Invalid schematic: Not in GZIP format", steve.lastMessage());
		// The failed parse leaves the previously adopted bytes in place.
		assertArrayEquals(good, station.getRawBlueprintData());

		steve.connection.makeCurrent();
		ClientPacketDistributor.sendToServer(new BlueprintUploadPacket(pos, 7, 0, 5, 100, "x.litematic", new byte[100]));
		game.tick(1);
		assertEquals("Schematic file is too large (max 2 MB).", steve.lastMessage());

		// A chunk over 30,000 bytes fails to decode: the payload is dropped before any handler sees it.
		int told = steve.messages.size();
		// The chunk is 30,001 bytes, one byte over the limit.
		ClientPacketDistributor.sendToServer(new BlueprintUploadPacket(pos, 9, 0, 2, 40_000, "big.litematic", new byte[30_001]));
		game.tick(1);
		assertEquals(1, steve.connection.droppedPayloads);
		assertEquals(told, steve.messages.size());

		// A stalled upload is dropped: its last chunk, 700 ticks later, adopts nothing.
		byte[] big = Litematic.oneBlock("minecraft:stone", 40_000);
		// Upload 8 is sent in two chunks: this first one carries bytes 0 to 29,999, and the
		// second, sent 700 ticks later, carries the rest.
		ClientPacketDistributor.sendToServer(new BlueprintUploadPacket(pos, 8, 0, 2, big.length, "slow.litematic", java.util.Arrays.copyOf(big, 30_000)));
		game.tick(700);
		// Made current again, as upload() does, so the late chunk still leaves on Steve's
		// connection.
		steve.connection.makeCurrent();
		ClientPacketDistributor.sendToServer(new BlueprintUploadPacket(pos, 8, 1, 2, big.length, "slow.litematic", java.util.Arrays.copyOfRange(big, 30_000, big.length)));
		game.tick(3);
		assertEquals("good.litematic", station.getBlueprintName());

		// Without a session nothing is adopted.
		ServerPlayer alex = game.login("Alex");
		// SHARED access lets Alex past the access check, so only his missing session stops the
		// adoption.
		station.setAccessMode(StationAccess.Mode.SHARED);
		upload(alex, "alex.litematic", Litematic.oneBlock("minecraft:dirt"));
		assertEquals("good.litematic", station.getBlueprintName());
	}

	@Test
	void watchingPlayersAreOfferedTheSchematicAndFetchItInChunks() {
		ServerPlayer alex = game.login("Alex");
		byte[] big = Litematic.oneBlock("minecraft:stone", 300_000);
		// Set directly on the server; a null result means it was accepted.
		assertEquals(null, station.setBlueprintData(steve, "big.litematic", big));
		TestGame.settle(game);
		assertEquals(2, count(alex.connection.sentToClient, DATA));
		assertArrayEquals(big, client(alex).getRawBlueprintData());
		assertArrayEquals(big, client(steve).getRawBlueprintData());

		// A player who starts watching later is offered it; its client has the bytes cached and asks nothing.
		ServerPlayer carl = game.login("Carl", 300, 300);
		carl.setPos(0.5, 0, 0.5);
		// Carl logged in far away and is moved next to the station, so he starts watching only
		// now.
		game.level.updateWatching(carl);
		game.tick(3);
		assertEquals(1, count(carl.connection.sentToClient, "appliedautomata:blueprint_offer"));
		// Carl's client never received these bytes, yet it asks for nothing, so the cache is
		// shared between clients.
		assertEquals(0, count(carl.connection.sentToServer, "appliedautomata:blueprint_request"));
		assertArrayEquals(big, client(carl).getRawBlueprintData());

		// A request with no matching offer, or for an old revision, gets nothing.
		ServerPlayer dave = game.login("Dave", 300, 300);
		dave.connection.makeCurrent();
		// Dave was never offered anything, and Carl's request below names a revision older than
		// the current one; neither should get data.
		ClientPacketDistributor.sendToServer(new BlueprintRequestPacket(pos, station.getBlueprintRevision()));
		carl.connection.makeCurrent();
		ClientPacketDistributor.sendToServer(new BlueprintRequestPacket(pos, station.getBlueprintRevision() - 1));
		game.tick(3);
		assertEquals(0, count(dave.connection.sentToClient, DATA) + count(carl.connection.sentToClient, DATA));

		// Eve comes into view of a station nobody watched in the tick it adopts a new schematic: offered the
		// old revision, then the new one, she asks for both and gets the new one. No other test makes files of
		// these sizes, so no client has them cached.
		game.level.loadChunk(40, 40);
		DroneStationBlockEntity far = TestGame.placeStation(game, steve, new BlockPos(640, -1, 640));
		assertEquals(null, far.setBlueprintData(steve, "old.litematic", Litematic.oneBlock("minecraft:dirt", 3_001)));
		TestGame.settle(game);
		game.tick(20);
		byte[] next = Litematic.oneBlock("minecraft:stone", 3_002);
		assertEquals(null, far.setBlueprintData(steve, "new.litematic", next));
		// A throwaway parse whose error is swallowed by handle; join blocks until it finishes,
		// before Eve logs in.
		BlueprintParser.parseAsync(new byte[0]).handle((blueprint, error) -> null).join();
		ServerPlayer eve = game.login("Eve", 640, 640);
		TestGame.settle(game);
		// One request for each offered revision, the old one and the new one.
		assertEquals(2, count(eve.connection.sentToServer, "appliedautomata:blueprint_request"));
		assertArrayEquals(next, game.clientBlockEntity(eve, far.getBlockPos(), DroneStationBlockEntity.class).getRawBlueprintData());
	}

	@Test
	void aDownloadForAStationNotYetLoadedIsParkedUntilItLoadsAndLogoutClearsIt() {
		byte[] file = Litematic.oneBlock("minecraft:stone");
		Connection connection = steve.connection;
		BlockPos elsewhere = new BlockPos(20, 0, 20);
		// Chunk 0 of 1 for a position with no station yet; the client holds it until a block
		// entity appears there.
		BlueprintDownloads.receive(connection.clientLevel, new BlueprintDataPacket(elsewhere, 1, 0, 1, file.length, file));
		// Placing the block on the client creates the block entity, which takes the held bytes.
		connection.clientLevel.setBlock(elsewhere, AppliedautomataModBlocks.DRONE_STATION.get().defaultBlockState(), Block.UPDATE_ALL);
		assertArrayEquals(file, ((DroneStationBlockEntity) connection.clientLevel.getBlockEntity(elsewhere)).getRawBlueprintData());

		BlockPos another = new BlockPos(22, 0, 20);
		BlueprintDownloads.receive(connection.clientLevel, new BlueprintDataPacket(another, 2, 0, 1, file.length, file));
		// Seeded only to show that logout empties the materials cache as well.
		MaterialsPacket.CLIENT_CACHE.put(pos, List.of());
		game.logout(steve);
		assertTrue(MaterialsPacket.CLIENT_CACHE.isEmpty());
		connection.clientLevel.setBlock(another, AppliedautomataModBlocks.DRONE_STATION.get().defaultBlockState(), Block.UPDATE_ALL);
		// Logout dropped the held download, so the station placed afterwards has no bytes.
		assertEquals(0, ((DroneStationBlockEntity) connection.clientLevel.getBlockEntity(another)).getRawBlueprintData().length);
	}

	@Test
	void changesOnTheServerReachTheClientsBlockEntity() {
		// One tick so the client's copy exists before it is read.
		game.tick(1);
		DroneStationBlockEntity mirror = client(steve);
		assertEquals(steve.getUUID(), mirror.getStationOwnerId());
		station.setAccessMode(StationAccess.Mode.SHARED);
		station.setPreviewOffset(new BlockPos(2, 4, 6));
		game.tick(20);
		assertEquals(StationAccess.Mode.SHARED, mirror.getAccessMode());
		assertEquals(new BlockPos(2, 4, 6), mirror.getPreviewOffset());
		// No AE2 grid is attached to the station in this test world.
		assertEquals(StationStatus.NO_NETWORK, mirror.getStatus());
		assertFalse(mirror.isBuilding);
	}
}
