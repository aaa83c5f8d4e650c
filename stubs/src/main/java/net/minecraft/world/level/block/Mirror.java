// Stand-in for Minecraft's mirrors, each equal to a rotation for a given facing.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
	NONE, LEFT_RIGHT, FRONT_BACK;

	/** Mirroring a facing that lies across the mirror flips it; one along it stays. */
	public Rotation getRotation(Direction facing) {
		boolean alongX = facing == Direction.EAST || facing == Direction.WEST;
		return switch (this) {
			case NONE -> Rotation.NONE;
			case LEFT_RIGHT -> alongX ? Rotation.NONE : Rotation.CLOCKWISE_180;
			case FRONT_BACK -> alongX ? Rotation.CLOCKWISE_180 : Rotation.NONE;
		};
	}
}
