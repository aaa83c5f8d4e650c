// Stand-in for NeoForge's config builder: dotted paths with defaults, filled from a TOML file once loaded.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;

public final class ModConfigSpec implements IConfigSpec {
	private final List<BooleanValue> values;

	private ModConfigSpec(List<BooleanValue> values) {
		this.values = values;
	}

	@Override
	public void acceptConfig(UnmodifiableConfig data) {
		for (BooleanValue value : values) {
			Object read = data == null ? null : data.get(value.path);
			value.value = read instanceof Boolean b ? b : value.defaultValue;
			value.loaded = true;
		}
	}

	public List<BooleanValue> getValues() {
		return values;
	}

	public static final class Builder {
		private final List<String> path = new ArrayList<>();
		private final List<BooleanValue> values = new ArrayList<>();

		public Builder push(String section) {
			path.add(section);
			return this;
		}

		public Builder pop() {
			path.remove(path.size() - 1);
			return this;
		}

		/**
		 * The lines are dropped here; NeoForge attaches them to the next defined value and writes
		 * them into the config file.
		 */
		public Builder comment(String... lines) {
			return this;
		}

		public BooleanValue define(String key, boolean defaultValue) {
			List<String> full = new ArrayList<>(path);
			full.add(key);
			BooleanValue value = new BooleanValue(String.join(".", full), defaultValue);
			values.add(value);
			return value;
		}

		public ModConfigSpec build() {
			return new ModConfigSpec(List.copyOf(values));
		}
	}

	public static final class BooleanValue {
		private final String path;
		private final boolean defaultValue;
		private boolean value;
		private boolean loaded;

		private BooleanValue(String path, boolean defaultValue) {
			this.path = path;
			this.defaultValue = defaultValue;
		}

		public String getPath() {
			return path;
		}

		/** Throws until the config file was loaded, as the game's does. */
		public Boolean get() {
			if (!loaded)
				throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
			return value;
		}

		public Boolean getDefault() {
			return defaultValue;
		}
	}
}
