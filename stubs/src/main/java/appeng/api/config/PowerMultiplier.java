// Stand-in for AE2's power multiplier: how many stored AE one requested AE costs.
package appeng.api.config;

public enum PowerMultiplier {
	/** The configured multiplier; the stand-in's configuration is 1.0. */
	CONFIG(1.0);

	public final double multiplier;

	PowerMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}
}
