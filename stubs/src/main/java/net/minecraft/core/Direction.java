// Stand-in for Minecraft's six block faces.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
	DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

	private final int stepX, stepY, stepZ, horizontalIndex;

	Direction(int stepX, int stepY, int stepZ, int horizontalIndex) {
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
		this.horizontalIndex = horizontalIndex;
	}

	public int getStepX() { return stepX; }
	public int getStepY() { return stepY; }
	public int getStepZ() { return stepZ; }

	public Direction getOpposite() {
		return switch (this) {
			case DOWN -> UP;
			case UP -> DOWN;
			case NORTH -> SOUTH;
			case SOUTH -> NORTH;
			case WEST -> EAST;
			case EAST -> WEST;
		};
	}

	/** Clockwise seen from above: north, east, south, west. */
	public Direction getClockWise() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> this;
		};
	}

	/** Yaw of the face: south 0, west 90, north 180, east 270. */
	public float toYRot() {
		return horizontalIndex * 90f;
	}

	/** The horizontal face a look of {@code yaw} degrees points at. */
	public static Direction fromYRot(double yaw) {
		int index = Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4);
		return switch (index) {
			case 0 -> SOUTH;
			case 1 -> WEST;
			case 2 -> NORTH;
			default -> EAST;
		};
	}

	public boolean isHorizontal() {
		return horizontalIndex >= 0;
	}

	@Override
	public String getSerializedName() {
		return name().toLowerCase();
	}
}
