/*
 * Holds the item register: a block item for the drone station, derived from the block's holder,
 * and the architect's wand.
 */
package net.mcreator.appliedautomata.init;

import net.mcreator.appliedautomata.item.ArchitectsWandItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class AppliedautomataModItems {
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(BuiltInRegistries.ITEM, "appliedautomata");
	public static final DeferredHolder<Item, Item> DRONE_STATION = block(AppliedautomataModBlocks.DRONE_STATION);
	public static final DeferredHolder<Item, Item> ARCHITECTS_WAND = REGISTRY.register("architects_wand", () -> new ArchitectsWandItem(new Item.Properties()));

	/**
	 * Reuses the block holder's id path as the item id, so the station item is also registered as
	 * drone_station. block.get() runs inside the supplier, so the block is looked up at
	 * registration time rather than when this class loads.
	 */
	private static DeferredHolder<Item, Item> block(DeferredHolder<Block, Block> block) {
		return REGISTRY.register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
	}
}
