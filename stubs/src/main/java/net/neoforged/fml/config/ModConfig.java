// Stand-in for FML's config types.
package net.neoforged.fml.config;

public final class ModConfig {
	public enum Type {
		COMMON, CLIENT, SERVER, STARTUP
	}

	private ModConfig() {
	}
}
