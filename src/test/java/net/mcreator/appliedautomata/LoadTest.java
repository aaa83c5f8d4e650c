/*
 * Starts the game through TestGame and checks the mod's registrations as the running game sees
 * them. These are the station block, its block entity type and block item, the wand, the creative
 * tab and its items, the network payloads, the chunk-ticket controller, the config default and the
 * AE2 log line. A station is then placed to probe its capabilities. The second test starts a game
 * with a server config file to show that the setting is read from it.
 */
package net.mcreator.appliedautomata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.AECapabilities;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.mcreator.appliedautomata.block.DroneStationBlock;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.build.StationChunkLoader;
import net.mcreator.appliedautomata.config.StationConfig;
import net.mcreator.appliedautomata.item.ArchitectsWandItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.Game;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;

import org.junit.jupiter.api.Test;

/** Job 1: the host loads the mod the way the game does. */
class LoadTest {
	/**
	 * Builds ids in the mod namespace, matching the string the registers use.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("appliedautomata", path);
	}

	@Test
	void loadingRegistersTheModsContentPayloadsConfigAndLogsTheTestedAe2Version() {
		Game game = TestGame.start();
		Block block = BuiltInRegistries.BLOCK.get(id("drone_station")).orElseThrow().value();
		assertInstanceOf(DroneStationBlock.class, block);
		assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("drone_station")).isPresent());
		Item stationItem = BuiltInRegistries.ITEM.get(id("drone_station")).orElseThrow().value();
		// The station item must be a BlockItem for the same block, and the block's asItem must
		// point back to it; the items register's block() helper provides both.
		assertSame(block, ((BlockItem) stationItem).getBlock());
		assertSame(stationItem, block.asItem());
		Item wand = BuiltInRegistries.ITEM.get(id("architects_wand")).orElseThrow().value();
		assertInstanceOf(ArchitectsWandItem.class, wand);

		CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("applied_automatica")).orElseThrow().value();
		assertEquals("Applied Automatica", tab.getDisplayName().getString());
		// The tab must list exactly these two items, in this order.
		assertEquals(List.of(stationItem, wand), tab.getDisplayItems().stream().map(ItemStack::getItem).toList());

		// Filters the global payload table to this mod's namespace, so payloads registered by
		// others don't change the count of ten.
		Map<Identifier, PayloadRegistrar.Registration<?>> payloads = PayloadRegistrar.REGISTERED.entrySet().stream()
				.filter(e -> e.getKey().getNamespace().equals("appliedautomata"))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		assertEquals(10, payloads.size());
		// All ten payloads must share the same version string.
		assertTrue(payloads.values().stream().allMatch(r -> r.version().equals("7")));
		assertEquals(PayloadRegistrar.Direction.TO_CLIENT, payloads.get(id("blueprint_offer")).direction());
		assertEquals(PayloadRegistrar.Direction.TO_SERVER, payloads.get(id("blueprint_upload")).direction());
		assertTrue(RegisterTicketControllersEvent.CONTROLLERS.contains(StationChunkLoader.CONTROLLER));
		// No config file was written for this game, so the value seen here is the default.
		assertTrue(StationConfig.keepBuildAreaLoaded());
		assertTrue(TestGame.LOG.contains("INFO Applied Automata: running with Applied Energistics 2 26.1.10-beta (tested)."), TestGame.LOG::toString);

		// The station's block entity answers the item and the grid-node capabilities.
		DroneStationBlockEntity station = TestGame.placeStation(game, game.login("Steve"), new BlockPos(2, -1, 2));
		BlockPos pos = station.getBlockPos();
		// Item access is served through a WorldlyContainerWrapper queried with a null side, and
		// AE2's grid node host lookup returns the block entity itself.
		assertInstanceOf(WorldlyContainerWrapper.class, game.level.getCapability(Capabilities.Item.BLOCK, pos, null));
		assertSame(station, game.level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, null));
	}

	@Test
	void theServerConfigFileTurnsKeepingTheBuildAreaLoadedOff() {
		// start() writes this TOML to serverconfig/appliedautomata-server.toml before the game
		// starts, and the assertion shows StationConfig picks up the section and key.
		TestGame.start("[drone_station]\nkeepBuildAreaLoaded = false\n");
		assertFalse(StationConfig.keepBuildAreaLoaded());
	}
}
