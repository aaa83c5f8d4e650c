// Stand-in for Minecraft's data-fixer type references.
package net.minecraft.util.datafix.fixes;

public final class References {
	public static final String BLOCK_STATE = "block_state";

	private References() {
	}
}
