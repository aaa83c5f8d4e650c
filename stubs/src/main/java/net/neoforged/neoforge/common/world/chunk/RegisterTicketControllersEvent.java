// Stand-in for NeoForge's event in which mods register their ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
	/** Every controller registered so far; levels consult them for forced chunks. */
	public static final List<TicketController> CONTROLLERS = new ArrayList<>();

	public void register(TicketController controller) {
		if (CONTROLLERS.stream().anyMatch(c -> c.id().equals(controller.id())))
			throw new IllegalStateException("Duplicate ticket controller " + controller.id());
		CONTROLLERS.add(controller);
	}
}
