// Stand-in for Minecraft's draw submission queue: records custom geometry per render type, text and block models.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeCollector {
	/** Vertices by render type, in submission order. Positions and normals are already moved by the pose. */
	public final Map<RenderType, List<Vertex>> geometry = new LinkedHashMap<>();
	public final List<Text> texts = new ArrayList<>();
	public final List<BlockModel> blockModels = new ArrayList<>();

	/** Draws into a vertex consumer with the pose current at submission. */
	@FunctionalInterface
	public interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer buffer);
	}

	/** One vertex as recorded; fields not set by the caller stay 0. */
	public static final class Vertex {
		public final float x;
		public final float y;
		public final float z;
		public int color;
		public float u;
		public float v;
		public int overlay;
		public int light;
		public float normalX;
		public float normalY;
		public float normalZ;
		public float lineWidth;

		Vertex(Vector3f pos) {
			this.x = pos.x;
			this.y = pos.y;
			this.z = pos.z;
		}

		@Override
		public String toString() {
			return String.format("Vertex(%.3f, %.3f, %.3f color=%08X uv=%.2f,%.2f light=%X normal=%.2f,%.2f,%.2f width=%.1f)",
					x, y, z, color, u, v, light, normalX, normalY, normalZ, lineWidth);
		}
	}

	/**
	 * Text as submitted: {@code text} is the whole string, {@code color} the first part's own colour over the given
	 * one, {@code position} where (x, y) lands after the pose.
	 */
	public record Text(String text, FormattedCharSequence sequence, Matrix4f pose, float x, float y, Vector3f position,
			boolean dropShadow, Font.DisplayMode displayMode, int light, int color, int background, int outline) {
	}

	/** A block model: a unit cube at the pose's origin; {@code center} is where its middle lands. */
	public record BlockModel(BlockState state, Matrix4f pose, Vector3f center, int light, int overlay, int outline) {
		public BlockModel(BlockState state, PoseStack.Pose pose, int light, int overlay, int outline) {
			this(state, new Matrix4f(pose.pose()), pose.pose().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f)), light, overlay, outline);
		}
	}

	/** Runs the renderer at once against the current pose, recording what it emits. */
	public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
		renderer.render(poseStack.last(), new Recorder(geometry.computeIfAbsent(renderType, type -> new ArrayList<>())));
	}

	public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
			Font.DisplayMode displayMode, int light, int color, int background, int outline) {
		Matrix4f pose = new Matrix4f(poseStack.last().pose());
		Integer own = text.component().getStyle().color();
		int shown = own == null ? color : (color & 0xFF000000) | own;
		texts.add(new Text(text.component().getString(), text, pose, x, y, pose.transformPosition(new Vector3f(x, y, 0)),
				dropShadow, displayMode, light, shown, background, outline));
	}

	/** Test helper: the vertices recorded for a render type, empty if none. */
	public List<Vertex> vertices(RenderType renderType) {
		return geometry.getOrDefault(renderType, List.of());
	}

	/** The vertex consumer handed to custom geometry: setters fill in the last vertex added. */
	private static final class Recorder implements VertexConsumer {
		private final List<Vertex> out;
		private Vertex current;

		Recorder(List<Vertex> out) {
			this.out = out;
		}

		@Override
		public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
			current = new Vertex(pose.pose().transformPosition(new Vector3f(x, y, z)));
			out.add(current);
			return this;
		}

		@Override
		public VertexConsumer setColor(int argb) {
			current.color = argb;
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			current.u = u;
			current.v = v;
			return this;
		}

		@Override
		public VertexConsumer setOverlay(int overlay) {
			current.overlay = overlay;
			return this;
		}

		@Override
		public VertexConsumer setLight(int light) {
			current.light = light;
			return this;
		}

		@Override
		public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
			Vector3f normal = pose.pose().normal(new Matrix3f()).transform(new Vector3f(x, y, z));
			if (normal.lengthSquared() > 0)
				normal.normalize();
			current.normalX = normal.x;
			current.normalY = normal.y;
			current.normalZ = normal.z;
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			current.lineWidth = width;
			return this;
		}
	}
}
