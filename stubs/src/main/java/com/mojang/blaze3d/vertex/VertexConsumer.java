// Stand-in for Minecraft's vertex sink: a vertex and then its colour, uv, overlay, light, normal and line width.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
	/** Starts a vertex at (x, y, z) moved by the pose. */
	VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

	VertexConsumer setColor(int argb);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setOverlay(int overlay);

	VertexConsumer setLight(int light);

	/** The normal is turned by the pose and normalised. */
	VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

	VertexConsumer setLineWidth(float width);
}
