/*
 * Declares the mod's block register and its one entry, the drone station. The block is built
 * lazily from default block properties once the register is attached to the event bus.
 */
package net.mcreator.appliedautomata.init;

import net.mcreator.appliedautomata.block.DroneStationBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class AppliedautomataModBlocks {
	public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(BuiltInRegistries.BLOCK, "appliedautomata");
	public static final DeferredHolder<Block, Block> DRONE_STATION = REGISTRY.register("drone_station", () -> new DroneStationBlock(BlockBehaviour.Properties.of()));
}
