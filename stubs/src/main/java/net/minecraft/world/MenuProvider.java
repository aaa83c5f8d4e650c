// Stand-in for Minecraft's menu source marker.
package net.minecraft.world;

public interface MenuProvider {
}
