// Plain stand-in for Minecraft's data fixer: it hands every value on unchanged (no upgrade rules are rebuilt).
package net.minecraft.util.datafix;

import com.mojang.serialization.Dynamic;

public final class DataFixers {
	private static final DataFixer FIXER = new DataFixer();

	private DataFixers() {
	}

	public static DataFixer getDataFixer() {
		return FIXER;
	}

	public static final class DataFixer {
		/** How many values were handed through, so a run can see that an upgrade was asked for. */
		public int updates;

		public <T> Dynamic<T> update(String type, Dynamic<T> input, int fromVersion, int toVersion) {
			updates++;
			return input;
		}
	}
}
