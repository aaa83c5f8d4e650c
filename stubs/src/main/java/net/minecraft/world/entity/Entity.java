// Stand-in for Minecraft's entity: a level, an id, a position, a look direction and sneaking.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	protected Level level;
	private UUID uuid = UUID.randomUUID();
	private double x, y, z;
	private float yRot;
	private boolean shiftKeyDown;

	/**
	 * Unlike Minecraft, whose constructor also takes an entity type, this takes only the level.
	 */
	protected Entity(Level level) {
		this.level = level;
	}

	public Level level() { return level; }

	public void setLevel(Level level) { this.level = level; }

	public UUID getUUID() { return uuid; }

	protected void setUUID(UUID uuid) { this.uuid = uuid; }

	public Vec3 position() { return new Vec3(x, y, z); }

	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }

	/**
	 * This only stores the coordinates; Minecraft also moves the bounding box.
	 */
	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double distanceToSqr(double ox, double oy, double oz) {
		return position().distanceToSqr(ox, oy, oz);
	}

	public float getYRot() { return yRot; }

	public void setYRot(float yRot) { this.yRot = yRot; }

	/** The horizontal direction the entity looks in. */
	public Direction getDirection() {
		return Direction.fromYRot(yRot);
	}

	public boolean isShiftKeyDown() { return shiftKeyDown; }

	public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
}
