package net.mcreator.appliedautomata.config;

import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server-side settings for Drone Stations.
 */
public final class StationConfig {

	public static final ModConfigSpec SPEC;

	public static final ModConfigSpec.BooleanValue KEEP_BUILD_AREA_LOADED;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

		// The push/pop pair nests the key, so the file holds it as
		// drone_station.keepBuildAreaLoaded.
		builder.push("drone_station");

		KEEP_BUILD_AREA_LOADED = builder.comment("While a Drone Station is building, keep the chunks it's building in (and its own chunk) loaded,", "so the build carries on when nobody is nearby. The chunks are released when the build finishes,", "is cancelled or pauses. Set to false to only build in chunks that are already loaded: walking away", "then pauses the build until someone comes back and resumes it.").define("keepBuildAreaLoaded", true);

		builder.pop();

		SPEC = builder.build();
	}

	private StationConfig() {
	}

	/**
	 * Registers the spec as a SERVER config.
	 */
	public static void register() {
		// If no container has this id, nothing is registered, and keepBuildAreaLoaded() keeps
		// returning the default of true.
		ModList.get().getModContainerById("appliedautomata").ifPresent(container -> container.registerConfig(ModConfig.Type.SERVER, SPEC));
	}

	/**
	 * Reads the value, falling back to the built-in default if reading it
	 * throws (for example before the config has been loaded).
	 */
	public static boolean keepBuildAreaLoaded() {
		try {
			return KEEP_BUILD_AREA_LOADED.get();
		} catch (RuntimeException e) {
			return KEEP_BUILD_AREA_LOADED.getDefault();
		}
	}
}
