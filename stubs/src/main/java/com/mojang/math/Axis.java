// Stand-in for Minecraft's rotation axes: a rotation about an axis as a JOML quaternion.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
	Axis YP = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));

	Quaternionf rotationDegrees(float degrees);
}
