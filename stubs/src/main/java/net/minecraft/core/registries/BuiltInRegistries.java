// Stand-in for Minecraft's built-in registries; looking one up first bootstraps the vanilla content.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
	private static void bootstrap() {
		Items.AIR.getClass();
	}

	public static final Registry<Block> BLOCK = new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block")), BuiltInRegistries::bootstrap);
	public static final Registry<Item> ITEM = new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("item")), BuiltInRegistries::bootstrap);
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("block_entity_type")), BuiltInRegistries::bootstrap);
	/**
	 * Unlike Minecraft's, this registry starts without the vanilla creative tabs and holds only
	 * the tabs registered into it.
	 */
	public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, () -> {});

	private BuiltInRegistries() {
	}

	/** The registry a key names, for DeferredRegisters created from a key. */
	@SuppressWarnings("unchecked")
	public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
		for (Registry<?> registry : new Registry<?>[] {BLOCK, ITEM, BLOCK_ENTITY_TYPE, CREATIVE_MODE_TAB})
			if (registry.key().equals(key))
				return (Registry<T>) registry;
		throw new IllegalArgumentException("No registry " + key);
	}
}
