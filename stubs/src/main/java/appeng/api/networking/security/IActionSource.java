// Stand-in for AE2's "who is doing this" for storage and crafting operations.
package appeng.api.networking.security;

import java.util.Objects;

public interface IActionSource {
	static IActionSource ofMachine(IActionHost machine) {
		return new MachineSource(Objects.requireNonNull(machine));
	}

	/** An action done by a machine. */
	record MachineSource(IActionHost machine) implements IActionSource {
	}
}
