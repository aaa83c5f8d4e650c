/*
 * Exercises the drone station inside a running game. It covers placement and ownership, the
 * block's shape and rotation, sessions opened by right-clicking, and the architect's wand that
 * links to a station and moves or turns its preview. It also covers access rules, state surviving
 * a chunk unload and reload, and breaking the block. start() gives each test a fresh game with
 * Steve logged in and facing north. The helpers place a station, link a wand by sneak-clicking and
 * read tooltips as plain strings.
 */
package net.mcreator.appliedautomata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.appliedautomata.block.DroneStationBlock;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.init.AppliedautomataModBlocks;
import net.mcreator.appliedautomata.security.StationAccess;
import net.mcreator.appliedautomata.security.StationSessions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.loading.Game;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3, 8, 16, 19 and 20 on the server: the station in the world. */
class WorldTest {
	private Game game;
	private ServerPlayer steve;

	@BeforeEach
	void start() {
		game = TestGame.start();
		steve = game.login("Steve");
		// The station is placed facing the player, so every station Steve places here faces south.
		steve.setYRot(180); // looking north
	}

	/**
	 * Shape boxes are in block units. Dividing by 16 lets tests name points in pixels, so (8, 8,
	 * 15) becomes (0.5, 0.5, 0.9375).
	 */
	private static boolean covers(VoxelShape shape, double x, double y, double z) {
		return shape.toAabbs().stream().anyMatch(b -> b.contains(new net.minecraft.world.phys.Vec3(x / 16, y / 16, z / 16)));
	}

	@Test
	void placingFacesThePlayerMakesThemOwnerAndRefusesFakeOrMissingPlayers() {
		DroneStationBlockEntity station = TestGame.placeStation(game, steve, new BlockPos(3, -1, 0));
		BlockState state = station.getBlockState();
		assertEquals(Direction.SOUTH, state.getValue(DroneStationBlock.FACING));
		assertEquals(steve.getUUID(), station.getStationOwnerId());
		assertEquals("Steve", station.getStationOwnerName());
		// The front (south) has a 10x10 opening three pixels deep; the rest is solid.
		VoxelShape shape = state.getShape(game.level, station.getBlockPos());
		// Point (8, 8, 15) lies in the front opening. (8, 8, 12) is behind it, and x 1 or y 2 fall
		// in the frame around the 10x10 hole.
		assertFalse(covers(shape, 8, 8, 15));
		assertTrue(covers(shape, 8, 8, 12) && covers(shape, 1, 8, 15) && covers(shape, 8, 2, 15));
		// South turned 90 degrees clockwise is west; mirroring left to right flips south to north.
		assertEquals(Direction.WEST, state.rotate(Rotation.CLOCKWISE_90).getValue(DroneStationBlock.FACING));
		assertEquals(Direction.NORTH, state.mirror(Mirror.LEFT_RIGHT).getValue(DroneStationBlock.FACING));

		Item item = AppliedautomataModBlocks.DRONE_STATION.get().asItem();
		BlockPos ground = new BlockPos(6, -1, 0);
		// The loop tries a fake player and then a null placer. Each must get FAIL, and no block
		// may appear above the ground.
		for (ServerPlayer placer : new ServerPlayer[] {FakePlayerFactory.get(game.level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "[Drone]")), null}) {
			InteractionResult result = item.useOn(new UseOnContext(game.level, placer, InteractionHand.MAIN_HAND, new ItemStack(item), ground, Direction.UP));
			assertEquals(InteractionResult.FAIL, result);
			assertTrue(game.level.getBlockState(ground.above()).isAir());
		}
	}

	@Test
	void plainRightClickGrantsAnHourLongSessionAndSneakingDoesNot() {
		BlockPos pos = TestGame.placeStation(game, steve, new BlockPos(3, -1, 0)).getBlockPos();
		// Sneaking with an empty hand must not open a session.
		steve.setShiftKeyDown(true);
		game.give(steve, ItemStack.EMPTY);
		game.useItemOn(steve, pos, Direction.UP);
		assertFalse(StationSessions.has(steve, pos));
		steve.setShiftKeyDown(false);
		assertEquals(InteractionResult.SUCCESS, game.useItemOn(steve, pos, Direction.UP));
		assertTrue(StationSessions.has(steve, pos));
		// The session still holds after 72000 ticks and ends on the next one, so it lasts exactly
		// 72000 ticks from the click.
		game.tick(72000);
		assertTrue(StationSessions.has(steve, pos));
		game.tick(1);
		assertFalse(StationSessions.has(steve, pos));
		TestGame.open(game, steve, pos);
		game.server.stop();
		// Stopping the server drops open sessions too.
		assertFalse(StationSessions.has(steve, pos));
	}

	/**
	 * Collects the wand's tooltip as plain strings with an empty context and the default display,
	 * so assertions can match literal lines.
	 */
	private List<String> tooltip(ItemStack wand) {
		List<String> lines = new ArrayList<>();
		wand.getItem().appendHoverText(wand, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, c -> lines.add(c.getString()), TooltipFlag.NORMAL);
		return lines;
	}

	/** The player holds a new wand and sneak-right-clicks the station with it. */
	private ItemStack linkWand(ServerPlayer player, BlockPos station) {
		ItemStack wand = TestGame.wand();
		game.give(player, wand);
		player.setShiftKeyDown(true);
		game.useItemOn(player, station, Direction.UP);
		player.setShiftKeyDown(false);
		return wand;
	}

	@Test
	void theWandLinksMovesTurnsAndClearsTheAnchor() {
		DroneStationBlockEntity station = TestGame.placeStation(game, steve, new BlockPos(3, -1, 0));
		BlockPos pos = station.getBlockPos();
		ItemStack wand = linkWand(steve, pos);
		assertEquals("Wand linked to Drone Station.", steve.lastMessage());
		// The tooltip shows the station at (3, 0, 0), one above the clicked ground.
		assertTrue(tooltip(wand).contains("Linked Station: [3, 0, 0]"));

		// The first click on a block sets the anchor. The second moves the preview by its distance
		// from the anchor: (13, 1, 8) - (10, 0, 10) = (3, 1, -2).
		game.useItemOn(steve, new BlockPos(10, 0, 10), Direction.UP);
		assertTrue(tooltip(wand).contains("Active Anchor: [10, 0, 10]"));
		game.useItemOn(steve, new BlockPos(13, 1, 8), Direction.UP);
		assertTrue(steve.wasTold("Blueprint shifted by [3, 1, -2]"));
		assertEquals(new BlockPos(3, 1, -2), station.getPreviewOffset());
		// One tick lets the new offset reach the client's copy of the block entity.
		game.tick(1);
		assertEquals(new BlockPos(3, 1, -2), game.clientBlockEntity(steve, pos, DroneStationBlockEntity.class).getPreviewOffset());

		// These two clicks would carry the offset past 64 blocks on x, so it is clamped to 64 and
		// the player is told.
		game.useItemOn(steve, new BlockPos(0, 0, 0), Direction.UP);
		game.useItemOn(steve, new BlockPos(100, 0, 0), Direction.UP);
		assertEquals("Limited to 64 blocks from the station.", steve.lastMessage());
		assertEquals(64, station.getPreviewOffset().getX());

		// Using the wand in the air turns the preview a quarter turn clockwise per use.
		game.useItem(steve);
		assertEquals(Rotation.CLOCKWISE_90, station.getPreviewRotation());
		game.useItem(steve);
		assertEquals(Rotation.CLOCKWISE_180, station.getPreviewRotation());

		game.useItemOn(steve, new BlockPos(1, 0, 1), Direction.UP);
		steve.setShiftKeyDown(true);
		// Sneak-clicking a block clears the anchor, and the tooltip stops showing it.
		game.useItemOn(steve, new BlockPos(1, 0, 1), Direction.UP);
		assertEquals("Anchor cleared.", steve.lastMessage());
		assertFalse(tooltip(wand).stream().anyMatch(l -> l.startsWith("Active Anchor")));
	}

	@Test
	void theWandIsRefusedFarAwayWithoutSessionOrAccessAndWhileBuildingOrPaused() {
		DroneStationBlockEntity station = TestGame.placeStation(game, steve, new BlockPos(3, -1, 0));
		BlockPos pos = station.getBlockPos();
		ItemStack wand = linkWand(steve, pos);

		// 200 blocks away is outside the wand's reach from the linked station; the player is moved
		// back before the next check.
		steve.setPos(200, 0, 0);
		game.useItem(steve);
		assertEquals("Too far from the linked station.", steve.lastMessage());
		steve.setPos(0.5, 0, 0.5);

		// isBuilding is set directly to simulate an active build.
		station.isBuilding = true;
		game.useItem(steve);
		assertEquals("Can't move the blueprint while the station is building.", steve.lastMessage());
		station.isBuilding = false;

		// Loading a tag with just Paused set puts the station into the paused state for this
		// check.
		CompoundTag paused = new CompoundTag();
		paused.putBoolean("Paused", true);
		station.loadWithComponents(paused);
		game.useItem(steve);
		assertTrue(steve.lastMessage().startsWith("That build is paused."));

		// Alex holds a wand linked by Steve: no session of his own.
		ServerPlayer alex = game.login("Alex");
		// A copy of Steve's wand carries the link, but Alex has no session for that station.
		game.give(alex, wand.copy());
		game.useItem(alex);
		assertEquals("Sneak + right-click the station to re-link the wand.", alex.lastMessage());
		// Linking gives him a session, but the station is Steve's and private.
		alex.setShiftKeyDown(true);
		game.useItemOn(alex, pos, Direction.UP);
		alex.setShiftKeyDown(false);
		game.useItem(alex);
		assertEquals("You don't have permission to use that station.", alex.lastMessage());
		// The rotation is still NONE, so the refused use changed nothing.
		assertEquals(Rotation.NONE, station.getPreviewRotation());

		// Spawn protection: a non-operator may not even link.
		game.server.spawnProtection = 16;
		alex.setShiftKeyDown(true);
		game.useItemOn(alex, pos, Direction.UP);
		assertEquals("You can't link to a station here.", alex.lastMessage());
	}

	@Test
	void accessRulesForOwnerStrangerOperatorCreativeAndGamemaster() {
		DroneStationBlockEntity station = TestGame.placeStation(game, steve, new BlockPos(3, -1, 0));
		ServerPlayer alex = game.login("Alex");
		assertTrue(StationAccess.canUse(steve, station) && StationAccess.canManage(steve, station));
		// While the station is private, a stranger can neither use nor manage it, and has no
		// override.
		assertFalse(StationAccess.canUse(alex, station) || StationAccess.canManage(alex, station) || StationAccess.mayOverride(alex));
		station.setAccessMode(StationAccess.Mode.SHARED);
		assertTrue(StationAccess.canUse(alex, station));
		assertFalse(StationAccess.canManage(alex, station));
		// Creative mode and permission level 2 each grant override on their own. Both are reset
		// before the op check, so that check relies on operator status alone.
		alex.setGameMode(GameType.CREATIVE);
		assertTrue(StationAccess.mayOverride(alex));
		alex.setGameMode(GameType.SURVIVAL);
		alex.permissionLevel = 2;
		assertTrue(StationAccess.mayOverride(alex));
		alex.permissionLevel = 0;
		station.setAccessMode(StationAccess.Mode.PRIVATE);
		game.op(alex);
		assertTrue(StationAccess.canUse(alex, station) && StationAccess.canManage(alex, station) && StationAccess.mayOverride(alex));

		// An unowned station goes to the first player checked.
		game.setBlock(new BlockPos(8, 0, 0), AppliedautomataModBlocks.DRONE_STATION.get().defaultBlockState());
		DroneStationBlockEntity unowned = (DroneStationBlockEntity) game.level.getBlockEntity(new BlockPos(8, 0, 0));
		assertNull(unowned.getStationOwnerId());
		assertTrue(StationAccess.canUse(alex, unowned));
		// canUse claims the unowned station for the player it checks.
		assertEquals(alex.getUUID(), unowned.getStationOwnerId());
	}

	@Test
	void theStationsStateComesBackWhenItsChunkIsSavedAndLoaded() {
		// The station ends up at (40, 0, 40), inside chunk (2, 2), which is unloaded and reloaded
		// below.
		DroneStationBlockEntity station = TestGame.placeStation(game, steve, new BlockPos(40, -1, 40));
		BlockPos pos = station.getBlockPos();
		byte[] schematic = Litematic.oneBlock("minecraft:stone");
		station.setBlueprintDataLocal("house.litematic", schematic);
		station.setPreviewOffset(new BlockPos(1, 2, 3));
		station.setPreviewRotation(Rotation.CLOCKWISE_180);
		station.setAccessMode(StationAccess.Mode.SHARED);
		// Pause state and build progress are injected by loading a tag.
		CompoundTag paused = new CompoundTag();
		paused.putBoolean("Paused", true);
		paused.putString("PauseReason", "part of the build area isn't loaded (1, 2, 3)");
		paused.putInt("BuildTotal", 10);
		paused.putInt("BuildLaunched", 4);
		station.loadWithComponents(paused);

		// Unloading removes the block entity. Reloading builds a new instance from the saved
		// chunk, which must carry every value set above.
		assertTrue(game.level.unloadChunk(2, 2));
		assertNull(game.level.getBlockEntity(pos));
		game.level.loadChunk(2, 2);
		DroneStationBlockEntity loaded = (DroneStationBlockEntity) game.level.getBlockEntity(pos);
		assertTrue(loaded != station && java.util.Arrays.equals(schematic, loaded.getRawBlueprintData()));
		assertEquals("house.litematic", loaded.getBlueprintName());
		assertEquals(new BlockPos(1, 2, 3), loaded.getPreviewOffset());
		assertEquals(Rotation.CLOCKWISE_180, loaded.getPreviewRotation());
		assertEquals(steve.getUUID(), loaded.getStationOwnerId());
		assertEquals(StationAccess.Mode.SHARED, loaded.getAccessMode());
		assertTrue(loaded.isPaused());
		assertEquals("part of the build area isn't loaded (1, 2, 3)", loaded.getPauseReason());
		assertEquals(4, loaded.getBuildLaunched());

		// Tampered offsets are clamped; the legacy resume flag and slot items still load.
		CompoundTag old = new CompoundTag();
		// X 1000 and Y -70 are out of range and load clamped to 64 and -64.
		old.putInt("OffsetX", 1000);
		old.putInt("OffsetY", -70);
		// The old ResumeBuild flag loads as a paused build whose reason mentions unloading.
		old.putBoolean("ResumeBuild", true);
		old.putBoolean("ClearArea", true);
		ListTag items = new ListTag();
		CompoundTag slot = new CompoundTag();
		slot.putByte("Slot", (byte) 0);
		slot.putString("id", "minecraft:dirt");
		slot.putInt("count", 5);
		items.add(slot);
		old.put("Items", items);
		// A separate block entity, so the legacy load leaves the reloaded station alone.
		DroneStationBlockEntity legacy = new DroneStationBlockEntity(new BlockPos(0, 70, 0), loaded.getBlockState());
		legacy.loadWithComponents(old);
		assertEquals(new BlockPos(64, -64, 0), legacy.getPreviewOffset());
		assertTrue(legacy.isPaused() && legacy.getPauseReason().contains("unloaded"));
		// ClearArea and the one slot of dirt come back in the saved tag as an Obstacles value and
		// a single pending refund.
		CompoundTag saved = legacy.saveWithoutMetadata();
		assertEquals(2, saved.getInt("Obstacles").orElseThrow());
		assertEquals(1, saved.getList("PendingRefunds").orElseThrow().size());

		// The item form keeps none of it.
		CompoundTag itemForm = loaded.saveForItem();
		// The station's item form must carry no blueprint, placement, pause, owner, access, grid
		// node or obstacle keys.
		for (String key : List.of("Blueprint", "BlueprintName", "OffsetX", "Rotation", "Paused", "StationOwner", "Access", "gridnode", "Obstacles"))
			assertFalse(itemForm.contains(key), key);
	}

	@Test
	void breakingTheStationClosesItsSessionsAndDropsIt() {
		BlockPos pos = TestGame.placeStation(game, steve, new BlockPos(3, -1, 0)).getBlockPos();
		TestGame.open(game, steve, pos);
		assertTrue(StationSessions.has(steve, pos));
		// Breaking the station with a session open closes the session, leaves air, and drops the
		// station item as an entity.
		assertTrue(game.breakBlock(steve, pos));
		assertFalse(StationSessions.has(steve, pos));
		assertSame(Blocks.AIR, game.level.getBlockState(pos).getBlock());
		assertTrue(game.level.entities.stream().anyMatch(e -> e instanceof ItemEntity drop
				&& drop.getItem().getItem() == AppliedautomataModBlocks.DRONE_STATION.get().asItem()));
	}
}
