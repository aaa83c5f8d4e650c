/*
 * Mod entry point: the loader constructs this class with the mod event bus. The constructor hands
 * that bus to the deferred registers for blocks, block entities, items and creative tabs, then
 * registers the station config.
 */
package net.mcreator.appliedautomata;

import net.mcreator.appliedautomata.config.StationConfig;
import net.mcreator.appliedautomata.init.AppliedautomataModBlockEntities;
import net.mcreator.appliedautomata.init.AppliedautomataModBlocks;
import net.mcreator.appliedautomata.init.AppliedautomataModItems;
import net.mcreator.appliedautomata.init.AppliedautomataModTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("appliedautomata")
public class AppliedautomataMod {
	public static final Logger LOGGER = LogManager.getLogger(AppliedautomataMod.class);
	public static final String MODID = "appliedautomata";

	public AppliedautomataMod(IEventBus modEventBus) {
		AppliedautomataModBlocks.REGISTRY.register(modEventBus);
		AppliedautomataModBlockEntities.REGISTRY.register(modEventBus);
		AppliedautomataModItems.REGISTRY.register(modEventBus);
		AppliedautomataModTabs.REGISTRY.register(modEventBus);
		StationConfig.register();
	}
}
