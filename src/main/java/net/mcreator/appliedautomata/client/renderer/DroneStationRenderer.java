package net.mcreator.appliedautomata.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.appliedautomata.ae2.StationStatus;
import net.mcreator.appliedautomata.block.DroneStationBlock;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.build.Hologram;
import net.mcreator.appliedautomata.client.StationStatusText;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Renders what a drone station shows in the world:
 *
 *   - camera-facing construction / destruction drone quads flying between the
 *     station and their targets;
 *   - spinning cargo blocks carried below the drones;
 *   - status lines floating above the station, facing the station's facing side;
 *   - the hologram wireframe of a previewed / under-construction schematic.
 *
 * Construction and destruction drones share the same geometry, so they are
 * submitted as two camera-facing {@link RenderTypes#entityCutout} quad batches
 * (only the texture differs). The cargo blocks are submitted through the
 * {@link BlockModelRenderState} path.
 *
 * Flight is reconstructed on the client from each drone's start tick, travel time
 * and end tick.
 */
public class DroneStationRenderer implements BlockEntityRenderer<DroneStationBlockEntity, DroneStationRenderer.State> {

	private static final Identifier CONSTRUCTION_TEXTURE = Identifier.fromNamespaceAndPath("appliedautomata", "textures/entities/construction_drone.png");
	private static final Identifier DESTRUCTION_TEXTURE = Identifier.fromNamespaceAndPath("appliedautomata", "textures/entities/destruction_drone.png");
	private static final BlockDisplayContext DISPLAY_CONTEXT = BlockDisplayContext.create();

	/** Half the drone sprite's edge length, in blocks. */
	private static final float DRONE_HALF_SIZE = 0.30f;
	/** Floating-cargo cube scale. */
	private static final float CARGO_SCALE = 0.4f;
	private static final float CARGO_GAP = 0.05f;
	/** Cargo spin speed in degrees per tick. */
	private static final float CARGO_SPIN_DEG_PER_TICK = 6.0f;
	/** Drone height above the station at launch and above the target while hovering. */
	private static final double LAUNCH_HEIGHT = 0.75;
	private static final double HOVER_HEIGHT = 1.2;
	/** Maximum lift of the flight arc (blocks). */
	private static final double MAX_ARC = 4.0;
	/** Hover bob amplitude (blocks). */
	private static final double BOB_AMPLITUDE = 0.04;

	/** Upper bound on cached cargo models. */
	private static final int MAX_CACHED_MODELS = 1024;

	private static final int WIREFRAME_COLOR = 0xFF40E0FF;
	private static final float WIREFRAME_WIDTH = 2.5f;
	private static final int BOUNDS_COLOR = 0x8040E0FF;
	private static final float BOUNDS_WIDTH = 1.5f;
	private static final float BOUNDS_INFLATE = 0.02f;

	/** Blocks beyond which a station's status lines are not even extracted. */
	private static final double STATUS_RANGE = 32.0;
	/** Block-local y of the status text's centre. */
	private static final double STATUS_CENTER_Y = 1.6;
	/** Distance from the block centre toward the facing side. */
	private static final double STATUS_FORWARD = 0.55;
	/** Scale of the status text. */
	private static final float STATUS_TEXT_SCALE = 0.016f;
	private static final float STATUS_LINE_HEIGHT = 10.0f;
	/** ~25% black behind all text. */
	private static final int STATUS_BACKGROUND = 0x40000000;
	/** Characters in the build-progress bar. */
	private static final int PROGRESS_BAR_LENGTH = 30;
	/** How long after a build finishes the status keeps showing it as complete. */
	private static final long COMPLETE_DISPLAY_TICKS = 100;

	/** Full-bright lightmap (sky 15 / block 15): status text is always legible. */
	private static final int FULL_BRIGHT = 0xF000F0;

	private static final int COLOR_WHITE = 0xFFFFFFFF;
	private static final int COLOR_GRAY = 0xFFAAAAAA;
	private static final int COLOR_DARK_GRAY = 0xFF555555;
	private static final int COLOR_CYAN = 0xFF40E0FF;
	private static final int COLOR_GOLD = 0xFFFFAA00;
	private static final int COLOR_RED = 0xFFFF5555;
	private static final int COLOR_GREEN = 0xFF55FF55;
	private static final int COLOR_PURPLE = 0xFFFF55FF;

	private final Font font;
	private final BlockModelResolver blockModelResolver;
	/**
	 * Cargo models cached per block state. Bounded by {@link #MAX_CACHED_MODELS}.
	 */
	private final Map<BlockState, BlockModelRenderState> cargoModelCache = new IdentityHashMap<>();

	public DroneStationRenderer(BlockEntityRendererProvider.Context context) {
		this.blockModelResolver = context.blockModelResolver();
		this.font = context.font();
	}

	/**
	 * Refilled on each extract; every list is cleared first so entries from the last frame do not
	 * pile up.
	 */
	public static class State extends BlockEntityRenderState {
		final List<Billboard> construction = new ArrayList<>();
		final List<Billboard> destruction = new ArrayList<>();
		final List<Cargo> cargo = new ArrayList<>();
		Hologram.@Nullable Wireframe wireframe;
		// Status lines floating above the station.
		final List<FormattedCharSequence> statusLines = new ArrayList<>();
		final IntArrayList statusWidths = new IntArrayList();
		Direction facing = Direction.NORTH;

		boolean isEmpty() {
			return construction.isEmpty() && destruction.isEmpty()
					&& wireframe == null
					&& statusLines.isEmpty();
		}
	}

	/** A camera-facing quad: centre in block space and its sampled light. */
	record Billboard(float x, float y, float z, int light) {
	}

	/** A carried cargo block to render as its block model. */
	record Cargo(float x, float y, float z, float spinDeg, int light, BlockModelRenderState model) {
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(DroneStationBlockEntity station, State state, float partialTicks,
			Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(station, state, partialTicks, cameraPosition,
				breakProgress);
		// The state object is reused across frames, so everything is reset before refilling.
		state.construction.clear();
		state.destruction.clear();
		state.cargo.clear();
		state.wireframe = null;
		state.statusLines.clear();
		state.statusWidths.clear();
		extractStatus(station, state, cameraPosition);
		// The wireframe is only shown while previewing, building or paused.
		if (station.isPreviewing || station.isBuilding || station.isPaused()) {
			Hologram.Wireframe wireframe = station.getWireframe();
			if (wireframe != null) state.wireframe = wireframe;
		}

		Level level = station.getLevel();
		List<DroneStationBlockEntity.ClientDrone> drones = station.getClientDrones();
		// Returning here keeps the status and wireframe already extracted above.
		if (level == null || drones.isEmpty()) return;

		long gameTime = level.getGameTime();
		double now = gameTime + partialTicks;
		BlockPos origin = station.getBlockPos();
		BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

		var droneIterator = drones.iterator();
		while (droneIterator.hasNext()) {
			DroneStationBlockEntity.ClientDrone drone = droneIterator.next();
			// Expired drones are removed from the station's client list here. A drone is still
			// drawn on its end tick itself.
			if (gameTime > drone.endTick()) {
				droneIterator.remove();
				continue;
			}
			// Linear progress over the round trip; past 1.0 the drone flies the same
			// path back to the station.
			double t = Math.max(0.0, (now - drone.startTick()) / drone.travelTicks());
			boolean outbound = t < 1.0;
			// The return leg mirrors the outbound one: t = 1.5 gives p = 0.5, the same point as t
			// = 0.5. Past t = 2, p stays 0 and the drone sits at the launch point until its end
			// tick.
			double p = outbound ? t : Math.max(0.0, 2.0 - t);
			// Gives e(0) = 0, e(1) = 1 and e(0.25) ≈ 0.156, so speed is zero at both ends of each
			// leg.
			double e = p * p * (3.0 - 2.0 * p); // smoothstep: ease in and out

			double sx = 0.5, sy = LAUNCH_HEIGHT, sz = 0.5;
			double ex = drone.target().getX() - origin.getX() + 0.5;
			double ey = drone.target().getY() - origin.getY() + HOVER_HEIGHT;
			double ez = drone.target().getZ() - origin.getZ() + 0.5;
			double dx = ex - sx, dy = ey - sy, dz = ez - sz;
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// A sine lift over the start->target chord: 0 at both launch and arrival,
			// Math.min(MAX_ARC, dist * 0.2) at the apex midway.
			double arc = Math.sin(Math.PI * e) * Math.min(MAX_ARC, dist * 0.2);
			// Bob period is about 25 ticks (2π / 0.25). The target's hash adds a phase of 0 to 63
			// radians, so drones at different targets do not bob in step.
			double bob = Math.sin(now * 0.25 + (drone.target().hashCode() & 63)) * BOB_AMPLITUDE;

			float x = (float) (sx + dx * e);
			float y = (float) (sy + dy * e + arc + bob);
			float z = (float) (sz + dz * e);
			// Sample the light where the drone actually is, not at the station.
			lightPos.set(origin.getX() + Math.floor(x), origin.getY() + Math.floor(y), origin.getZ() + Math.floor(z));
			int light = LevelRenderer.getLightCoords(level, lightPos);

			Billboard billboard = new Billboard(x, y, z, light);
			(drone.destruction() ? state.destruction : state.construction).add(billboard);

			// True on the outbound leg of a construction drone and the return leg of a destruction
			// drone.
			boolean carrying = drone.destruction() != outbound; // cargo travels out on construction, back on destruction
			if (carrying && !drone.cargo().isAir()) {
				BlockModelRenderState model = getCargoModel(drone.cargo());
				if (!model.isEmpty()) {
					// With a 0.30 half size, a 0.05 gap and a 0.4 cube, the centre sits 0.55 below
					// the drone, so the cube's top is 0.05 under the sprite's lower edge.
					float cargoCenterY = y - DRONE_HALF_SIZE - CARGO_GAP - CARGO_SCALE / 2.0f;
					// At 6 degrees per tick a full turn takes 60 ticks. The modulo keeps the float
					// angle small as game time grows.
					float spin = (float) (now * CARGO_SPIN_DEG_PER_TICK % 360.0);
					state.cargo.add(new Cargo(x, cargoCenterY, z, spin, light, model));
				}
			}
		}
	}

	/**
	 * Builds the status text lines: what the station is doing and how far along it is.
	 */
	private void extractStatus(DroneStationBlockEntity station, State state, Vec3 cameraPosition) {
		// Beyond STATUS_RANGE the status text is not extracted.
		BlockPos pos = station.getBlockPos();
		// Compares squared distances: 32 blocks squared is 1024.
		if (cameraPosition.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
				> STATUS_RANGE * STATUS_RANGE) {
			return;
		}
		BlockState blockState = station.getBlockState();
		// Without a facing, no status lines are produced, so nothing is drawn for the text.
		if (!blockState.hasProperty(DroneStationBlock.FACING)) return;
		state.facing = blockState.getValue(DroneStationBlock.FACING);

		String name = displayName(station.getBlueprintName());
		// A blueprint whose display name is empty counts as no blueprint.
		boolean hasBlueprint = !name.isEmpty() && station.hasBlueprint();

		// Colour-coded by state: gold while building or paused, green when ready or
		// complete, cyan for surveying and previewing, purple for the creative
		// override, gray for idle.
		List<Component> lines = new ArrayList<>(4);
		if (station.isBuilding && station.getBuildPhase() == DroneStationBlockEntity.BuildPhase.SURVEY) {
			lines.add(Component.literal("SURVEYING").withColor(COLOR_CYAN));
			if (!name.isEmpty()) lines.add(Component.literal(name).withColor(COLOR_WHITE));
			// Treats the survey percent as done out of 100, so it must stay within 0..100.
			lines.add(progressBar(station.getSurveyPercent(), 100));
			lines.add(Component.literal("Checking what's already there...").withColor(COLOR_GRAY));
		} else if (station.isBuilding) {
			int total = station.getBuildTotal();
			// Clamped so the bar never passes 100% and never gets a negative repeat count.
			int launched = Math.min(station.getBuildLaunched(), total);
			BlockState next = station.getClientNextBlock();
			// Every block has been launched; only the last drones are still flying.
			boolean finishing = total > 0 && launched >= total;
			// A problem replaces the headline, and its detail is shown below the
			// progress bar.
			StationStatus status = station.getStatus();
			Component problem = status == StationStatus.OK ? null
					: StationStatusText.detail(status, station.getStatusKey(), station.getStatusAmount());
			if (status != StationStatus.OK) {
				lines.add(Component.literal(StationStatusText.headline(status)).withColor(StationStatusText.color(status)));
			} else if (finishing) {
				lines.add(Component.literal("FINISHING UP").withColor(COLOR_CYAN));
			} else if (next != null && station.isClientNextDestruction()) {
				lines.add(Component.literal("CLEARING AREA").withColor(COLOR_RED));
			} else if (station.isCreativeBuild()) {
				lines.add(Component.literal("BUILDING (OP OVERRIDE)").withColor(COLOR_PURPLE));
			} else {
				lines.add(Component.literal("BUILDING").withColor(COLOR_GOLD));
			}
			if (!name.isEmpty()) lines.add(Component.literal(name).withColor(COLOR_CYAN));
			lines.add(progressBar(launched, total));
			// No time estimate once every block has been launched.
			if (!finishing) {
				long eta = station.getClientEtaTicks();
				lines.add(Component.literal("Time left: ").withColor(COLOR_GRAY)
						.append(eta < 0 ? Component.literal("estimating...").withColor(COLOR_DARK_GRAY)
								: Component.literal("~" + StationStatusText.duration(eta)).withColor(COLOR_WHITE)));
			}
			if (problem != null) {
				lines.add(problem.copy().withColor(COLOR_WHITE));
			} else if (finishing) {
				lines.add(Component.literal("Waiting for drones to land...").withColor(COLOR_GRAY));
			} else if (next != null) {
				lines.add(Component.literal(station.isClientNextDestruction() ? "Next: remove " : "Next: ")
						.withColor(COLOR_GRAY)
						.append(next.getBlock().getName().copy().withColor(COLOR_WHITE)));
			}
		} else if (station.isPaused()) {
			int total = station.getBuildTotal();
			lines.add(Component.literal("PAUSED").withColor(COLOR_GOLD));
			if (!name.isEmpty()) lines.add(Component.literal(name).withColor(COLOR_CYAN));
			lines.add(progressBar(Math.min(station.getBuildLaunched(), total), total));
			String reason = station.getPauseReason();
			// The empty check guards charAt(0). Only the first character is upper-cased.
			if (!reason.isEmpty()) lines.add(Component.literal(
					Character.toUpperCase(reason.charAt(0)) + reason.substring(1)).withColor(COLOR_WHITE));
			lines.add(Component.literal("Open the station and press Resume Build").withColor(COLOR_GRAY));
		} else if (station.clientBuildFinishedWithin(COMPLETE_DISPLAY_TICKS)) {
			lines.add(Component.literal("BUILD COMPLETE").withColor(COLOR_GREEN));
			if (!name.isEmpty()) lines.add(Component.literal(name).withColor(COLOR_CYAN));
		} else if (station.isPreviewing && hasBlueprint) {
			// Previewing outranks the "ready to build" status.
			lines.add(Component.literal("PREVIEWING").withColor(COLOR_CYAN));
			lines.add(Component.literal(name).withColor(COLOR_WHITE));
			lines.add(Component.literal("Move & rotate with the Architect's Wand").withColor(COLOR_GRAY));
			Hologram.Wireframe wireframe = station.getWireframe();
			if (wireframe != null && wireframe.detail() != Hologram.Detail.FULL) {
				lines.add(Component.literal(wireframe.detail() == Hologram.Detail.BLOCKS
						? "Large build: simplified outline" : "Large build: outline shows the lowest layers")
						.withColor(COLOR_DARK_GRAY));
			}
		} else if (hasBlueprint) {
			lines.add(Component.literal("READY").withColor(COLOR_GREEN));
			lines.add(Component.literal(name).withColor(COLOR_CYAN));
		} else {
			lines.add(Component.literal("IDLE").withColor(COLOR_GRAY));
			lines.add(Component.literal("No schematic loaded").withColor(COLOR_DARK_GRAY));
		}

		// Network problems outside a build get their own line.
		if (!station.isBuilding && station.getStatus().isNetworkProblem()) {
			lines.add(Component.literal(StationStatusText.headline(station.getStatus()))
					.withColor(StationStatusText.color(station.getStatus())));
		}

		// Widths are measured here, because submitStatus is static and has no font to centre the
		// lines with. statusWidths stays index-aligned with statusLines.
		for (Component line : lines) {
			FormattedCharSequence sequence = line.getVisualOrderText();
			state.statusLines.add(sequence);
			state.statusWidths.add(font.width(sequence));
		}
	}

	/** {@code [||||||||||] 42%} — a fixed-length text bar, filled part in cyan. */
	private static Component progressBar(int done, int total) {
		// Requires 0 <= done <= total; otherwise the dark part's repeat count goes negative and
		// String.repeat throws. The long math avoids int overflow. Example: done 7, total 20 gives
		// 10 filled characters and 35%. A total of 0 or less gives an empty bar at 0%.
		int filled = total <= 0 ? 0 : (int) (((long) PROGRESS_BAR_LENGTH * done) / total);
		int percent = total <= 0 ? 0 : (int) (100L * done / total);
		MutableComponent bar = Component.literal("[").withColor(COLOR_GRAY);
		bar.append(Component.literal("|".repeat(filled)).withColor(COLOR_CYAN));
		bar.append(Component.literal("|".repeat(PROGRESS_BAR_LENGTH - filled)).withColor(COLOR_DARK_GRAY));
		bar.append(Component.literal("] ").withColor(COLOR_GRAY));
		bar.append(Component.literal(percent + "%").withColor(COLOR_WHITE));
		return bar;
	}

	private static String displayName(String fileName) {
		// Case-insensitive suffix match: "Castle.LITEMATIC" becomes "Castle"; the rest keeps its
		// case.
		return fileName.toLowerCase(Locale.ROOT).endsWith(".litematic")
				? fileName.substring(0, fileName.length() - ".litematic".length()) : fileName;
	}

	/**
	 * Status text floating above the station, in front of its facing side: no
	 * shadow, translucent dark background, full brightness; lines centred
	 * vertically on {@link #STATUS_CENTER_Y}.
	 */
	private static void submitStatus(State state, PoseStack poseStack, SubmitNodeCollector collector) {
		poseStack.pushPose();
		poseStack.translate(0.5, STATUS_CENTER_Y, 0.5);
		// Rotating by minus the facing's y rotation turns local +z toward the facing side (south
		// is 0, west is 90).
		poseStack.mulPose(Axis.YP.rotationDegrees(-state.facing.toYRot()));
		// 0.55 from the centre puts the text 0.05 outside the block face.
		poseStack.translate(0, 0, STATUS_FORWARD);
		// y is negated because font coordinates grow downward. At this scale a 10-unit line is
		// 0.16 blocks tall.
		poseStack.scale(STATUS_TEXT_SCALE, -STATUS_TEXT_SCALE, STATUS_TEXT_SCALE);

		int count = state.statusLines.size();
		// For example, 4 lines give top = -20, so the stack spans -20..20 around the centre
		// height.
		float top = -(count * STATUS_LINE_HEIGHT) / 2.0f;
		for (int i = 0; i < count; i++) {
			// A negative half width centres each line horizontally.
			collector.submitText(poseStack, -state.statusWidths.getInt(i) / 2.0f, top + i * STATUS_LINE_HEIGHT,
					state.statusLines.get(i), false, Font.DisplayMode.NORMAL, FULL_BRIGHT, COLOR_WHITE, STATUS_BACKGROUND, 0);
		}
		poseStack.popPose();
	}

	/**
	 * Resolves the model for a cargo block state, caching it per state. The cache
	 * is cleared once it reaches {@link #MAX_CACHED_MODELS} entries.
	 */
	private BlockModelRenderState getCargoModel(BlockState blockState) {
		BlockModelRenderState cached = cargoModelCache.get(blockState);
		if (cached != null) return cached;
		// The whole cache is dropped rather than evicting single entries; it refills on demand.
		if (cargoModelCache.size() >= MAX_CACHED_MODELS) cargoModelCache.clear();
		BlockModelRenderState model = new BlockModelRenderState();
		// The resolved model can be empty; extraction skips such cargo but still caches it.
		blockModelResolver.update(model, blockState, DISPLAY_CONTEXT);
		cargoModelCache.put(blockState, model);
		return model;
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		// Cargo is not checked: it is only added together with a drone billboard.
		if (state.isEmpty()) return;
		if (state.wireframe != null) submitWireframe(poseStack, collector, state.wireframe);
		if (!state.statusLines.isEmpty()) submitStatus(state, poseStack, collector);
		// The camera's world-space axes are the billboard basis, so the quads always
		// face the camera.
		Vector3f right = camera.orientation.transform(new Vector3f(DRONE_HALF_SIZE, 0, 0));
		Vector3f up = camera.orientation.transform(new Vector3f(0, DRONE_HALF_SIZE, 0));
		submitBillboards(poseStack, collector, RenderTypes.entityCutout(CONSTRUCTION_TEXTURE), state.construction, right, up);
		submitBillboards(poseStack, collector, RenderTypes.entityCutout(DESTRUCTION_TEXTURE), state.destruction, right, up);
		for (Cargo cargo : state.cargo) {
			poseStack.pushPose();
			// Rotate about the cube's own centre: `Cargo` stores its centre, the model
			// is a full block at the pose origin.
			poseStack.translate(cargo.x(), cargo.y(), cargo.z());
			poseStack.mulPose(Axis.YP.rotationDegrees(cargo.spinDeg()));
			poseStack.scale(CARGO_SCALE, CARGO_SCALE, CARGO_SCALE);
			// Applied after the scale, so the unit block's centre lands on the cargo centre and
			// spin is about the cube's middle.
			poseStack.translate(-0.5f, -0.5f, -0.5f);
			cargo.model().submit(poseStack, collector, cargo.light(), OverlayTexture.NO_OVERLAY, 0);
			poseStack.popPose();
		}
	}

	/** Simplified wireframe edges plus the translucent full-bounds box (block space). */
	private static void submitWireframe(PoseStack poseStack, SubmitNodeCollector collector,
			Hologram.Wireframe wireframe) {
		float[] edges = wireframe.edges();
		if (edges.length > 0) {
			collector.submitCustomGeometry(poseStack, RenderTypes.lines(), (pose, buffer) -> {
				// Edges are packed six floats per segment (start xyz, end xyz); a trailing partial
				// group would read past the end.
				for (int i = 0; i < edges.length; i += 6) {
					line(buffer, pose, edges[i], edges[i + 1], edges[i + 2],
							edges[i + 3], edges[i + 4], edges[i + 5], WIREFRAME_COLOR, WIREFRAME_WIDTH);
				}
			});
		}

		// Min and max are block positions, so the max side adds 1 to enclose the whole max block.
		// The inflate lifts the lines just off the block faces.
		float x0 = wireframe.min().getX() - BOUNDS_INFLATE, y0 = wireframe.min().getY() - BOUNDS_INFLATE, z0 = wireframe.min().getZ() - BOUNDS_INFLATE;
		float x1 = wireframe.max().getX() + 1 + BOUNDS_INFLATE, y1 = wireframe.max().getY() + 1 + BOUNDS_INFLATE, z1 = wireframe.max().getZ() + 1 + BOUNDS_INFLATE;
		collector.submitCustomGeometry(poseStack, RenderTypes.linesTranslucent(), (pose, buffer) -> {
			line(buffer, pose, x0, y0, z0, x1, y0, z0, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x1, y0, z0, x1, y0, z1, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x1, y0, z1, x0, y0, z1, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x0, y0, z1, x0, y0, z0, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x0, y1, z0, x1, y1, z0, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x1, y1, z0, x1, y1, z1, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x1, y1, z1, x0, y1, z1, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x0, y1, z1, x0, y1, z0, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x0, y0, z0, x0, y1, z0, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x1, y0, z0, x1, y1, z0, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x1, y0, z1, x1, y1, z1, BOUNDS_COLOR, BOUNDS_WIDTH);
			line(buffer, pose, x0, y0, z1, x0, y1, z1, BOUNDS_COLOR, BOUNDS_WIDTH);
		});
	}

	/** Emits one line segment, with its normalised direction as the vertex normal. */
	private static void line(VertexConsumer buffer, PoseStack.Pose pose,
			float x1, float y1, float z1, float x2, float y2, float z2, int color, float width) {
		float nx = x2 - x1, ny = y2 - y1, nz = z2 - z1;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A zero-length segment keeps a zero normal instead of dividing by zero.
		if (len > 0) {
			nx /= len;
			ny /= len;
			nz /= len;
		}
		buffer.addVertex(pose, x1, y1, z1).setColor(color).setNormal(pose, nx, ny, nz).setLineWidth(width);
		buffer.addVertex(pose, x2, y2, z2).setColor(color).setNormal(pose, nx, ny, nz).setLineWidth(width);
	}

	private static void submitBillboards(PoseStack poseStack, SubmitNodeCollector collector,
			RenderType renderType, List<Billboard> billboards, Vector3f right, Vector3f up) {
		if (billboards.isEmpty()) return;
		// Snapshots the list and the camera axes into locals, so the deferred callback does not
		// read the reused state lists.
		Billboard[] quads = billboards.toArray(new Billboard[0]);
		float rx = right.x, ry = right.y, rz = right.z;
		float ux = up.x, uy = up.y, uz = up.z;
		collector.submitCustomGeometry(poseStack, renderType, (pose, buffer) -> {
			// UV (0,0) at the upper-left corner, (1,1) at the lower-right.
			for (Billboard b : quads) {
				// Corners in order: lower-right, upper-right, upper-left, lower-left; u is 1 on
				// the right side, v is 1 at the bottom.
				vertex(buffer, pose, b.x() + rx - ux, b.y() + ry - uy, b.z() + rz - uz, 1.0f, 1.0f, b.light());
				vertex(buffer, pose, b.x() + rx + ux, b.y() + ry + uy, b.z() + rz + uz, 1.0f, 0.0f, b.light());
				vertex(buffer, pose, b.x() - rx + ux, b.y() - ry + uy, b.z() - rz + uz, 0.0f, 0.0f, b.light());
				vertex(buffer, pose, b.x() - rx - ux, b.y() - ry - uy, b.z() - rz - uz, 0.0f, 1.0f, b.light());
			}
		});
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose,
			float x, float y, float z, float u, float v, int light) {
		// A fixed upward normal shades every drone alike, whatever the camera angle.
		buffer.addVertex(pose, x, y, z)
				.setColor(COLOR_WHITE)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(pose, 0.0f, 1.0f, 0.0f);
	}

	public boolean shouldRenderOffScreen() {
		// Drones fly far outside the station's own block.
		return true;
	}

	public int getViewDistance() {
		return 160;
	}

	@Override
	public AABB getRenderBoundingBox(DroneStationBlockEntity station) {
		// Drone positions are unbounded, so while any drone is listed the station is never culled.
		if (!station.getClientDrones().isEmpty()) return AABB.INFINITE;
		if (station.isPreviewing || station.isBuilding || station.isPaused()) {
			AABB bounds = station.getPreviewBounds();
			// Joined with the station box so the status text stays covered.
			if (bounds != null) return bounds.minmax(stationBox(station));
		}
		return stationBox(station);
	}

	/**
	 * The station's own block, widened by one block horizontally and extended 1.5
	 * blocks upward to cover the floating status text.
	 */
	private static AABB stationBox(DroneStationBlockEntity station) {
		// For example, 4 lines of text centred at 1.6 reach about 1.92 above the block's base,
		// inside the box's 2.5.
		return new AABB(station.getBlockPos()).inflate(1, 0, 1).expandTowards(0, 1.5, 0);
	}
}
