// Stand-in for AE2's amount formats.
package appeng.api.stacks;

public enum AmountFormat {
	/** The whole amount, e.g. 12345. */
	FULL,
	/** Short enough for a slot, e.g. 12k. */
	SLOT
}
