// Stand-in for AE2's crafting calculation strategy.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
	/** When the inputs don't cover the whole amount, plan the largest amount they do cover. */
	CRAFT_LESS
}
