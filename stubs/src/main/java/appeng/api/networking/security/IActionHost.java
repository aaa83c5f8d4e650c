// Stand-in for AE2's machine that acts on a grid through a node.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

import org.jetbrains.annotations.Nullable;

public interface IActionHost {
	@Nullable
	IGridNode getActionableNode();
}
