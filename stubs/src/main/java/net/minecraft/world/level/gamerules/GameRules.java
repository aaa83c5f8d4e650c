// Stand-in for Minecraft's game rules: typed rules with defaults, changed per world.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
	public static final GameRule<Boolean> BLOCK_DROPS = new GameRule<>("block_drops", true);

	private final Map<GameRule<?>, Object> values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(GameRule<T> rule) {
		return (T) values.getOrDefault(rule, rule.defaultValue());
	}

	public <T> void set(GameRule<T> rule, T value) {
		values.put(rule, value);
	}

	public record GameRule<T>(String name, T defaultValue) {
	}
}
