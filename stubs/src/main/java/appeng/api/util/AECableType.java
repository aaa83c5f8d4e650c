// Stand-in for AE2's cable kinds a grid node host can connect with.
package appeng.api.util;

public enum AECableType {
	SMART
}
