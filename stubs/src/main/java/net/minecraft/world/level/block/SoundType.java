// Stand-in for Minecraft's block sound sets (no sound is played).
package net.minecraft.world.level.block;

public enum SoundType {
	STONE, METAL, WOOD
}
