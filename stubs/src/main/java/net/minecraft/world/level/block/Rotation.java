// Stand-in for Minecraft's quarter-turn rotations about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
	NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

	public Direction rotate(Direction direction) {
		if (!direction.isHorizontal())
			return direction;
		Direction out = direction;
		for (int i = 0; i < ordinal(); i++)
			out = out.getClockWise();
		return out;
	}
}
