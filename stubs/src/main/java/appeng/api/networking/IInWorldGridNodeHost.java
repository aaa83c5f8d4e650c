// Stand-in for AE2's block entity that exposes a grid node on its faces.
package appeng.api.networking;

import appeng.api.util.AECableType;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInWorldGridNodeHost {
	/** The node a neighbour on {@code dir} connects to, or null when there is none. */
	@Nullable
	IGridNode getGridNode(Direction dir);

	AECableType getCableConnectionType(Direction dir);
}
