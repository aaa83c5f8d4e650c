// Stand-in for FML's loaded mod: its metadata, event bus and registered configs.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

import org.jetbrains.annotations.Nullable;

public class ModContainer {
	private final IModInfo info;
	@Nullable private final IEventBus eventBus;
	private final Map<ModConfig.Type, IConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

	public ModContainer(String modId, String version, @Nullable IEventBus eventBus) {
		this.info = new IModInfo() {
			@Override
			public String getModId() {
				return modId;
			}

			@Override
			public Object getVersion() {
				return version;
			}
		};
		this.eventBus = eventBus;
	}

	public IModInfo getModInfo() {
		return info;
	}

	public String getModId() {
		return info.getModId();
	}

	/**
	 * Unlike FML, this stub builds no ModConfig and keeps one spec per type, so a later spec of
	 * the same type replaces an earlier one.
	 */
	public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
		configs.put(type, spec);
	}

	public Map<ModConfig.Type, IConfigSpec> getConfigs() {
		return configs;
	}
}
