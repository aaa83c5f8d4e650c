// Stand-in for AE2's grid node flags.
package appeng.api.networking;

public enum GridFlags {
	/** The node is only active while the grid has a free channel for it. */
	REQUIRE_CHANNEL
}
