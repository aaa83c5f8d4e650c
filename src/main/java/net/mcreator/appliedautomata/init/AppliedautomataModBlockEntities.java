/*
 * Registers the Drone Station block entity type under the mod's namespace and, when capabilities
 * are registered, gives that type an item capability. The type is created lazily by the deferred
 * register, and the capability hook depends on it already existing when it runs.
 */
package net.mcreator.appliedautomata.init;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;

@EventBusSubscriber
public class AppliedautomataModBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "appliedautomata");
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DroneStationBlockEntity>> DRONE_STATION = register("drone_station", AppliedautomataModBlocks.DRONE_STATION,
			DroneStationBlockEntity::new);

	private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> register(String registryname, DeferredHolder<Block, Block> block,
			BlockEntityType.BlockEntitySupplier<T> supplier) {
		// The supplier runs only when the register fires, so block.get() is resolved after the
		// block registry holds the station block rather than at class load.
		return REGISTRY.register(registryname, () -> new BlockEntityType<>(supplier, block.get()));
	}

	/**
	 * A new wrapper is built for each lookup, using the side that was asked for, so each face can
	 * expose a different set of the station's slots.
	 */
	@SubscribeEvent
	public static void registerCapabilities(RegisterCapabilitiesEvent event) {
		// Exposes the station's sided inventory to automation.
		event.registerBlockEntity(Capabilities.Item.BLOCK, DRONE_STATION.get(), (be, side) -> new WorldlyContainerWrapper(be, side));
	}
}
