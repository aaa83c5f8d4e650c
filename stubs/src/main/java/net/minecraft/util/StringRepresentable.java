// Stand-in for Minecraft's interface for enums written by name (block state property values).
package net.minecraft.util;

public interface StringRepresentable {
	String getSerializedName();
}
