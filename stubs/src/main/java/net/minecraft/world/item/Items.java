// Stand-in for Minecraft's vanilla items: the block items of the stand-in blocks.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
	public static final Item AIR = block("air", Blocks.AIR);
	public static final Item STONE = block("stone", Blocks.STONE);
	public static final Item DIRT = block("dirt", Blocks.DIRT);
	public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
	public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
	public static final Item OAK_SLAB = block("oak_slab", Blocks.OAK_SLAB);
	public static final Item OAK_STAIRS = block("oak_stairs", Blocks.OAK_STAIRS);
	public static final Item OAK_DOOR = block("oak_door", Blocks.OAK_DOOR);
	public static final Item RED_BED = block("red_bed", Blocks.RED_BED);
	public static final Item CHEST = block("chest", Blocks.CHEST);
	public static final Item CANDLE = block("candle", Blocks.CANDLE);
	public static final Item SEA_PICKLE = block("sea_pickle", Blocks.SEA_PICKLE);
	public static final Item SNOW = block("snow", Blocks.SNOW);
	public static final Item TORCH = block("torch", Blocks.TORCH);
	public static final Item BEDROCK = block("bedrock", Blocks.BEDROCK);
	public static final Item COMMAND_BLOCK = block("command_block", Blocks.COMMAND_BLOCK);
	public static final Item SPAWNER = block("spawner", Blocks.SPAWNER);
	public static final Item TRIAL_SPAWNER = block("trial_spawner", Blocks.TRIAL_SPAWNER);

	private Items() {
	}

	/**
	 * Every item here is a plain BlockItem with default properties, whereas the real air, doors,
	 * bed, torch and command block use their own item classes.
	 */
	private static Item block(String name, Block block) {
		return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new BlockItem(block, new Item.Properties()));
	}
}
