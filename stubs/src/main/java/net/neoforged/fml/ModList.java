// Stand-in for FML's list of loaded mods.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ModList {
	private static final ModList INSTANCE = new ModList();
	private final List<ModContainer> mods = new ArrayList<>();

	public static ModList get() {
		return INSTANCE;
	}

	public Optional<? extends ModContainer> getModContainerById(String modId) {
		return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
	}

	public boolean isLoaded(String modId) {
		return getModContainerById(modId).isPresent();
	}

	/** Host side: the loader adds each mod it loads, and clears the list before loading again. */
	public void add(ModContainer container) {
		mods.add(container);
	}

	public void clear() {
		mods.clear();
	}

}
