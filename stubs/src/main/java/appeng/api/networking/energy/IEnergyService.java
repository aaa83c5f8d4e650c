// Stand-in for AE2's grid energy service.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergyService {
	/** Takes up to {@code amount} AE from the grid's stored power; returns what was (or would be) taken. */
	double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);
}
