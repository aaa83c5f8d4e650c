// Stand-in for AE2's block capabilities.
package appeng.api;

import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Declares only this capability; AE2's class has others.
 */
public final class AECapabilities {
	public static final BlockCapability<IInWorldGridNodeHost, Direction> IN_WORLD_GRID_NODE_HOST = BlockCapability
			.createSided(Identifier.fromNamespaceAndPath("ae2", "inworld_gridnode_host"), IInWorldGridNodeHost.class);

	private AECapabilities() {
	}
}
