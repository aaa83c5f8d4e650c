// Stand-in for Minecraft's 3D vector of doubles.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
	public static final Vec3 ZERO = new Vec3(0, 0, 0);

	public double distanceToSqr(double ox, double oy, double oz) {
		double dx = x - ox, dy = y - oy, dz = z - oz;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 other) {
		return distanceToSqr(other.x, other.y, other.z);
	}
}
