// Stand-in for AE2's "do it or only pretend" switch.
package appeng.api.config;

public enum Actionable {
	/** Really change the state. */
	MODULATE,
	/** Only report what would happen. */
	SIMULATE
}
