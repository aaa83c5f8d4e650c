/*
 * Compares the installed AE2 version string against a fixed set of tested versions during common
 * setup and logs the result: info when it matches, or a warning naming the tested versions
 * otherwise.
 */
package net.mcreator.appliedautomata.ae2;

import java.util.Set;

import net.mcreator.appliedautomata.AppliedautomataMod;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/** Logs whether the installed AE2 version is one this mod was tested with. */
@EventBusSubscriber(modid = "appliedautomata")
public final class Ae2VersionCheck {
	private Ae2VersionCheck() {
	}

	/** AE2 versions this mod has been tested with. */
	public static final Set<String> TESTED_AE2_VERSIONS = Set.of("26.1.10-beta");

	@SubscribeEvent
	public static void onCommonSetup(final FMLCommonSetupEvent event) {
		// Nothing is logged when no mod with id ae2 is loaded, since the optional is then empty.
		ModList.get().getModContainerById("ae2").ifPresent(container -> {
			String installed = container.getModInfo().getVersion().toString();
			// The match is exact string equality, so any other version string takes the warning
			// branch.
			if (TESTED_AE2_VERSIONS.contains(installed)) {
				AppliedautomataMod.LOGGER.info("Applied Automata: running with Applied Energistics 2 {} (tested).",
						installed);
			} else {
				AppliedautomataMod.LOGGER.warn(
						"Applied Automata was tested with Applied Energistics 2 {}, but this game has AE2 {}. It should still work; if something breaks, the AE2 version is the first thing to check.",
						String.join(", ", TESTED_AE2_VERSIONS), installed);
			}
		});
	}
}
