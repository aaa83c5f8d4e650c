package net.mcreator.appliedautomata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.loading.ModLoader;

import org.junit.jupiter.api.Test;

/** Job 1: an AE2 version this mod was not tested with only logs a warning. Runs in a JVM of its own. */
class Ae2VersionWarningTest {
	@Test
	void anUntestedAe2VersionLogsTheWarningInsteadOfTheInfoLine() {
		System.setProperty(ModLoader.AE2_VERSION_PROPERTY, "26.2.0");
		TestGame.start();
		assertTrue(TestGame.LOG.stream().anyMatch(line -> line.startsWith("WARN Applied Automata was tested with Applied Energistics 2 26.1.10-beta, but this game has AE2 26.2.0.")), TestGame.LOG::toString);
		assertFalse(TestGame.LOG.stream().anyMatch(line -> line.contains("(tested)")));
	}
}
