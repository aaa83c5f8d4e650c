package net.mcreator.appliedautomata.ae2;

import appeng.api.AECapabilities;
import appeng.api.networking.IInWorldGridNodeHost;

import net.mcreator.appliedautomata.init.AppliedautomataModBlockEntities;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Registers AE2's {@link IInWorldGridNodeHost} capability for the drone station block entity. */
@EventBusSubscriber(modid = "appliedautomata")
public final class Ae2CapabilityRegistration {
	/**
	 * Only a holder for the static event handler; it is never instantiated.
	 */
	private Ae2CapabilityRegistration() {
	}

	@SubscribeEvent
	public static void registerCapabilities(RegisterCapabilitiesEvent event) {
		// The station block entity is itself the grid node host, so the same object is returned
		// for every side, including a null side.
		event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST,
				AppliedautomataModBlockEntities.DRONE_STATION.get(),
				(be, side) -> be);
	}
}
