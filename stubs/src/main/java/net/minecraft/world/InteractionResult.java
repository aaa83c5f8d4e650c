// Stand-in for Minecraft's outcome of a use action.
package net.minecraft.world;

public enum InteractionResult {
	SUCCESS, CONSUME, FAIL, PASS;

}
