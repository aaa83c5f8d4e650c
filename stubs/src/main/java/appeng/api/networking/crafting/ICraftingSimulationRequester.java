// Stand-in for AE2's requester of a crafting calculation.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSimulationRequester {
	@Nullable
	IActionSource getActionSource();
}
