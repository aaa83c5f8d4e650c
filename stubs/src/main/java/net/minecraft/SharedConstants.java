// Stand-in for Minecraft's game version constants.
package net.minecraft;

public final class SharedConstants {
	/** The data version this stand-in game writes and reads. */
	public static final int DATA_VERSION = 4556;

	private SharedConstants() {
	}

	public static WorldVersion getCurrentVersion() {
		return new WorldVersion(new DataVersion(DATA_VERSION));
	}

	public record WorldVersion(DataVersion dataVersion) {
	}

	public record DataVersion(int version) {
	}
}
