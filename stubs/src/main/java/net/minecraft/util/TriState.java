// Stand-in for Minecraft's three-way answer.
package net.minecraft.util;

public enum TriState {
	TRUE, DEFAULT, FALSE
}
