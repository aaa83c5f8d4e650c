// Stand-in for Minecraft's world border: a square around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
	private double centerX, centerZ, size = 5.9999968E7;

	public boolean isWithinBounds(BlockPos pos) {
		double half = size / 2;
		return pos.getX() + 1 > centerX - half && pos.getX() < centerX + half
				&& pos.getZ() + 1 > centerZ - half && pos.getZ() < centerZ + half;
	}

}
