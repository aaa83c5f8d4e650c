// Stand-in for Minecraft's marker of operator-only blocks (command blocks).
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
