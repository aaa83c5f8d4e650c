/*
 * Exercises the drone station's screen and its in-world drawing through the test client. Each test
 * logs Steve in with a station placed on the block at 3, -1, 0. It then opens the screen and
 * clicks buttons and rows found by their labels in a rendered frame. It checks the payloads sent
 * each way and the station's state on both server and client. World drawing is checked by
 * rendering a frame from a camera south of the station and reading back the vertices, labels and
 * block models submitted. Short tick runs between steps let payloads and block entity syncs reach
 * the other side before the next assertion.
 */
package net.mcreator.appliedautomata.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.host.MeGrid;
import appeng.host.NetworkBlockEntity;
import appeng.host.NetworkBlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.mcreator.appliedautomata.Litematic;
import net.mcreator.appliedautomata.TestGame;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.build.Hologram;
import net.mcreator.appliedautomata.client.gui.DroneStationScreen;
import net.mcreator.appliedautomata.security.StationAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Game;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 3, 4, 7, 15, 16, 17 and 18 on the client: the station's screen and what the station draws in the world. */
class ClientTest {
	/**
	 * The test client's single instance; its screen field holds the open screen and is null once
	 * the screen closes.
	 */
	private static final Minecraft MC = Minecraft.getInstance();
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
		// Two ticks let the new station sync to the client before anything reads it there.
		game.tick(2);
	}

	/**
	 * The station as Steve's client sees it, used to check what was synced.
	 */
	private DroneStationBlockEntity client() {
		return game.clientBlockEntity(steve, pos, DroneStationBlockEntity.class);
	}

	private static GuiGraphicsExtractor frame() {
		// Renders the open screen with the mouse at 0, 0 and answers what was drawn, including
		// texts and item icons with their positions.
		return MC.screen.render(0, 0);
	}

	/** Draws a frame, then clicks the button labelled {@code label}. */
	private static void press(String label) {
		// A frame is drawn first so the screen's buttons are laid out; the click lands one pixel
		// inside the button's top-left corner.
		frame();
		Button button = MC.screen.findButton(label);
		assertNotNull(button, label);
		MC.screen.click(button.getX() + 1, button.getY() + 1);
	}

	/** Steve right-clicks the station and goes to the tab (the screen reopens on the tab used last). */
	private void open(String tab) {
		TestGame.open(game, steve, pos);
		if (MC.screen.findButton(tab).active)
			press(tab);
	}

	/** Puts a file in the player's schematics folder; answers its bytes. */
	private static byte[] save(String file, byte[] bytes) throws IOException {
		Files.write(MC.gameDirectory.toPath().resolve("schematics").resolve(file), bytes);
		return bytes;
	}

	/** A schematic of the blocks in a row along x. */
	private static byte[] row(String... blocks) {
		Litematic file = new Litematic();
		// One block high and one deep, blocks.length wide, with one block per x.
		Litematic.Region region = file.region("main", 0, 0, 0, blocks.length, 1, 1);
		for (int x = 0; x < blocks.length; x++)
			region.set(x, 0, 0, "minecraft:" + blocks[x]);
		return file.bytes();
	}

	/** The player clicks the file's row on the Schematics tab; the upload is read on the server. */
	private void pick(String name) {
		open("Schematics");
		Text row = frame().findText(name);
		// Clicking the row's name sends the file to the server; settle waits until it has been
		// handled.
		MC.screen.click(row.x() + 1, row.y() + 1);
		TestGame.settle(game);
	}

	/** An ME network block touching the station; the station joins its grid and its status reaches the client. */
	private MeGrid network() {
		BlockPos at = pos.relative(Direction.EAST);
		game.setBlock(at, BuiltInRegistries.BLOCK.get(NetworkBlocks.NETWORK_BLOCK_ID).orElseThrow().value().defaultBlockState());
		// 25 ticks give the station time to join the grid and send its new status to the client.
		game.tick(25);
		return ((NetworkBlockEntity) game.level.getBlockEntity(at)).grid();
	}

	/** Lets the client's background threads run for a moment; false, so that tickUntil goes on. */
	private static boolean pause() {
		// Sleeps five milliseconds per call; returning false keeps tickUntil ticking until the
		// real condition holds.
		LockSupport.parkNanos(5_000_000);
		return false;
	}

	/** One frame of the world seen from {@code distance} blocks south of the station. */
	private SubmitNodeCollector render(double distance) {
		CameraRenderState camera = new CameraRenderState();
		// Camera at the station's block centre, two blocks up, distance blocks toward +z (south).
		camera.pos = new Vec3(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5 + distance);
		return game.renderFrame(camera);
	}

	private static List<String> texts(SubmitNodeCollector frame) {
		return frame.texts.stream().map(SubmitNodeCollector.Text::text).toList();
	}

	/** What the material line with {@code item}'s icon shows right of its name, left to right. */
	private static List<String> line(GuiGraphicsExtractor frame, Item item) {
		GuiGraphicsExtractor.Item icon = frame.items.stream().filter(i -> i.stack().is(item)).findFirst().orElseThrow();
		// Texts whose y is within 8 of the icon's y plus 4 and that start more than 20 right of
		// the icon, sorted by x.
		return frame.texts.stream().filter(t -> Math.abs(t.y() - icon.y() - 4) < 8 && t.x() > icon.x() + 20)
				.sorted(Comparator.comparingInt(Text::x)).map(Text::text).toList();
	}

	@Test
	void plainRightClickOpensTheScreenOfThatStationAndSneakingOpensNothing() {
		// Sneaking with an empty hand opens no screen.
		steve.setShiftKeyDown(true);
		game.give(steve, ItemStack.EMPTY);
		game.useItemOn(steve, pos, Direction.UP);
		assertNull(MC.screen);

		// Alex places a second station, so Steve can open one he does not own.
		ServerPlayer alex = game.login("Alex", 8.5, 0.5);
		BlockPos other = TestGame.placeStation(game, alex, new BlockPos(8, -1, 0)).getBlockPos();
		game.tick(2);
		TestGame.open(game, steve, other);
		assertInstanceOf(DroneStationScreen.class, MC.screen);
		assertNotNull(frame().findText("Owner: Alex"));
		TestGame.open(game, steve, pos);
		assertInstanceOf(DroneStationScreen.class, MC.screen);
		assertNotNull(frame().findText("Owner: Steve"));
	}

	@Test
	void theSchematicsTabListsTheFilesSortedWithSizesAndAClickedOneIsLoaded() throws IOException {
		byte[] tower = save("Tower.litematic", row("dirt"));
		byte[] house = save("house.litematic", Litematic.oneBlock("minecraft:stone", 5000));
		save("notes.txt", new byte[10]);
		open("Schematics");
		GuiGraphicsExtractor frame = frame();
		// "house" is listed before "Tower" although 'T' comes before 'h' by character code, so
		// names are sorted without regard to case.
		Text first = frame.findText("house"), second = frame.findText("Tower");
		assertTrue(first.y() < second.y());
		assertNull(frame.findText("notes"));
		// Each size sits on its file's row: the larger file in whole KB (length / 1024), the
		// one-block row in bytes.
		assertEquals(first.y(), frame.findText(house.length / 1024 + " KB").y());
		assertEquals(second.y(), frame.findText(tower.length + " B").y());

		MC.screen.click(second.x() + 1, second.y() + 1);
		assertTrue(steve.connection.sentToServer.contains("appliedautomata:blueprint_upload"));
		TestGame.settle(game);
		assertEquals("Tower.litematic", station.getBlueprintName());

		// A refused upload (too soon, not gzip) leaves the client with the server's schematic, offset and
		// rotation, and the refused file can be picked again.
		station.setPreviewRotation(Rotation.CLOCKWISE_90);
		pick("house");
		assertTrue(steve.lastMessage().startsWith("Too fast - try again in "), steve.lastMessage());
		assertEquals("Tower.litematic", client().getBlueprintName());
		assertEquals(Rotation.CLOCKWISE_90, client().getPreviewRotation());
		assertArrayEquals(tower, client().getRawBlueprintData());
		// After twenty ticks, the same file is accepted.
		game.tick(20);
		pick("house");
		assertEquals("house.litematic", station.getBlueprintName());
		save("bad.litematic", "not a schematic".getBytes());
		// An offset set on the server must also survive the later refused upload on the client.
		station.setPreviewOffset(new BlockPos(1, 2, 3));
		game.tick(20);
		pick("bad");
		assertEquals("Invalid schematic: Not in GZIP format", steve.lastMessage());
		assertEquals("house.litematic", client().getBlueprintName());
		assertEquals(new BlockPos(1, 2, 3), client().getPreviewOffset());
		// With a network attached, the status line names the loaded schematic.
		network();
		assertNotNull(frame().findText("Loaded: house"));
	}

	@Test
	void anEmptyFolderSaysSoAndAFileOver2MiBIsRefused() throws IOException {
		open("Schematics");
		assertNotNull(frame().findText("No schematics found"));

		// One byte over 2 MiB.
		save("huge.litematic", new byte[2 * 1024 * 1024 + 1]);
		open("Schematics");
		Text row = frame().findText("huge");
		assertEquals(row.y(), frame().findText("over 2 MB, can't load").y());
		// The click is refused on the client: the message goes to the client player, no upload is
		// sent, and the station's name stays empty.
		MC.screen.click(row.x() + 1, row.y() + 1);
		TestGame.settle(game);
		assertEquals("huge.litematic is over 2 MB and can't be loaded.", MC.player.lastMessage());
		assertFalse(steve.connection.sentToServer.contains("appliedautomata:blueprint_upload"));
		assertEquals("", station.getBlueprintName());
	}

	@Test
	void previewClosesTheScreenAndTheClientDrawsTheWireframeUntilItIsHidden() throws IOException {
		// Two stones in a row, so the wireframe spans two blocks along x.
		save("wall.litematic", row("stone", "stone"));
		pick("wall");
		press("Preview");
		assertNull(MC.screen);
		assertTrue(steve.connection.sentToServer.contains("appliedautomata:set_preview"));
		// Two ticks carry the preview flag to the server and back to the client.
		game.tick(2);
		assertTrue(station.isPreviewing && client().isPreviewing);
		// The wireframe is built on a background thread: give it time between ticks.
		assertTrue(game.tickUntil(() -> client().getWireframe() != null || pause(), 1000));
		Hologram.Wireframe wireframe = client().getWireframe();
		assertEquals(Hologram.Detail.FULL, wireframe.detail());
		// At least 12 segments, the edge count of one box.
		assertTrue(wireframe.segmentCount() >= 12);
		// The two blocks sit at the default offset, three up and five north of the station.
		assertEquals(new BlockPos(0, 3, -5), wireframe.min());
		assertEquals(new BlockPos(1, 3, -5), wireframe.max());
		SubmitNodeCollector drawn = render(4);
		// Each segment is submitted as two line vertices.
		assertEquals(2 * wireframe.segmentCount(), drawn.vertices(RenderTypes.lines()).size());
		List<SubmitNodeCollector.Vertex> bounds = drawn.vertices(RenderTypes.linesTranslucent());
		// 24 translucent vertices are the 12 edges of one bounding box, and its x extent of 2
		// matches the two blocks.
		assertEquals(24, bounds.size());
		assertEquals(2, bounds.stream().mapToDouble(v -> v.x).max().orElseThrow() - bounds.stream().mapToDouble(v -> v.x).min().orElseThrow(), 0.1);
		assertTrue(texts(drawn).contains("PREVIEWING"));

		open("Schematics");
		press("Hide Preview");
		assertNull(MC.screen);
		game.tick(2);
		assertFalse(station.isPreviewing || client().isPreviewing);
		assertTrue(render(4).vertices(RenderTypes.lines()).isEmpty());
	}

	@Test
	void theMaterialsTabShowsWhatTheNetworkHasLacksOrCanCraftAndSkipsALineDuringABuild() throws IOException {
		save("mix.litematic", row("stone", "dirt", "oak_planks"));
		pick("mix");
		MeGrid grid = network();
		grid.setStored(AEItemKey.of(Items.STONE), 5);
		// Planks are craftable from a pattern with no inputs; dirt is neither stored nor
		// craftable.
		grid.addPattern(AEItemKey.of(Items.OAK_PLANKS), 4, List.of(), 10);
		open("Materials");
		// Opening the tab asks the server for the list; until the reply arrives two ticks later,
		// the frame shows no icons.
		assertTrue(steve.connection.sentToServer.contains("appliedautomata:station_action"));
		assertTrue(frame().items.isEmpty());
		game.tick(2);
		GuiGraphicsExtractor frame = frame();
		assertEquals(3, frame.items.size());
		assertEquals(List.of("ME 5", "x1"), line(frame, Items.STONE));
		assertEquals(List.of("missing 1", "x1"), line(frame, Items.DIRT));
		assertEquals(List.of("craftable", "x1"), line(frame, Items.OAK_PLANKS));

		// The stone goes up and the build waits for dirt: its line offers Skip, which leaves that block out.
		press("Build with Drones");
		// Forty ticks place the stone, and the build then waits on the dirt, so the dirt line
		// gains Skip and a 0/1 count.
		game.tick(40);
		open("Materials");
		game.tick(2);
		frame = frame();
		assertEquals(List.of("missing 1", "Skip", "0/1"), line(frame, Items.DIRT));
		Text skip = frame.findText("Skip");
		// The click sends skip_material; two ticks later the server has answered and the line
		// reads skipping.
		MC.screen.click(skip.x(), skip.y());
		assertTrue(steve.connection.sentToServer.contains("appliedautomata:skip_material"));
		game.tick(2);
		assertTrue(steve.wasTold("Skipping"));
		assertEquals(List.of("skipping", "0/1"), line(frame(), Items.DIRT));
	}

	@Test
	void onlyTheOwnerGetsTheAccessButtonAndItsClickCyclesTheMode() {
		ServerPlayer alex = game.login("Alex");
		game.tick(2);
		// Alex is not the owner: he gets no Access button, and the owner line carries the mode
		// instead.
		TestGame.open(game, alex, pos);
		assertNull(MC.screen.findButton("Access"));
		assertNotNull(frame().findText("Owner: Steve  (Private)"));

		open("Schematics");
		// On the owner's screen the mode moves from the owner line to the button.
		assertNull(frame().findText("(Private)"));
		// A click moves the mode from Private to Shared.
		press("Access: Private");
		game.tick(2);
		assertEquals(StationAccess.Mode.SHARED, station.getAccessMode());
		assertNotNull(MC.screen.findButton("Access: Shared"));
	}

	@Test
	void theStatusFollowsTheStationOnScreenAndAboveIt() throws IOException {
		open("Schematics");
		game.tick(20);
		// With no network the status text is red, and from 4 blocks away the station's labels are
		// drawn too.
		Text status = frame().findText("NO ME NETWORK - Connect it to an ME network with a cable");
		assertEquals(StationStatusText.RED, status.color());
		assertTrue(texts(render(4)).containsAll(List.of("IDLE", "No schematic loaded", "NO ME NETWORK")));
		// From 40 blocks away, no labels are drawn.
		assertTrue(render(40).texts.isEmpty());

		network();
		assertNotNull(frame().findText("Select a schematic"));
		assertFalse(texts(render(4)).contains("NO ME NETWORK"));

		save("wall.litematic", row("stone"));
		pick("wall");
		assertNotNull(frame().findText("Loaded: wall"));
		assertNotNull(MC.screen.findButton("Build with Drones"));
		assertNotNull(MC.screen.findButton("Preview"));
		// OP OVERRIDE is hidden in survival and appears once Steve is in creative, one tick after
		// the change.
		assertNull(MC.screen.findButton("OP OVERRIDE"));
		assertEquals(List.of("READY", "wall"), texts(render(4)));
		steve.setGameMode(GameType.CREATIVE);
		game.tick(1);
		assertNotNull(MC.screen.findButton("OP OVERRIDE"));

		// Loads a paused state straight into the server station and pushes it to the client: 4 of
		// 10 launched shows as 40%.
		CompoundTag paused = new CompoundTag();
		paused.putBoolean("Paused", true);
		paused.putString("PauseReason", "part of the build area isn't loaded (1, 2, 3)");
		paused.putInt("BuildTotal", 10);
		paused.putInt("BuildLaunched", 4);
		station.loadWithComponents(paused);
		station.forceSync();
		game.tick(2);
		assertNotNull(frame().findText("Paused at 40% - part of the build area isn't loaded (1, 2, 3)"));
		assertNotNull(MC.screen.findButton("Resume Build"));
		assertNotNull(MC.screen.findButton("Cancel Build"));
		// The label above the station starts the reason with a capital letter.
		assertTrue(texts(render(4)).containsAll(List.of("PAUSED", "Part of the build area isn't loaded (1, 2, 3)")));
	}

	@Test
	void aBuildLaunchesDronesThatTheClientDrawsWithTheirCargo() throws IOException {
		// Forty stones give the build enough cells to keep drones flying for a while.
		save("steps.litematic", row(java.util.Collections.nCopies(40, "stone").toArray(String[]::new)));
		pick("steps");
		network().setStored(AEItemKey.of(Items.STONE), 64);
		open("Schematics");
		press("Build with Drones");
		assertNull(MC.screen);
		assertTrue(game.tickUntil(() -> !client().getClientDrones().isEmpty(), 200));
		assertTrue(steve.connection.sentToClient.contains("appliedautomata:drone_launch"));
		SubmitNodeCollector drawn = render(4);
		Identifier texture = Identifier.fromNamespaceAndPath("appliedautomata", "textures/entities/construction_drone.png");
		// Each drone is one textured quad of four vertices, and its cargo is drawn as a stone
		// block model.
		assertEquals(4 * client().getClientDrones().size(), drawn.vertices(RenderTypes.entityCutout(texture)).size());
		assertTrue(drawn.blockModels.stream().anyMatch(m -> m.state().is(Blocks.STONE)));

		// Once enough drones have flown, the screen shows the progress with an estimate of the time left.
		game.tick(50);
		open("Schematics");
		Text building = frame().findText("Building... ");
		// The progress shows whole percent and whole seconds left.
		assertTrue(building.text().matches("Building\\.\\.\\. \\d+%  \\(~\\d+s left\\)"), building.text());
		assertNotNull(MC.screen.findButton("Stop Build"));
	}
}
