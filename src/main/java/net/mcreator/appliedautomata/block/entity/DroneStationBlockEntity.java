package net.mcreator.appliedautomata.block.entity;

import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.util.AECableType;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.appliedautomata.AppliedautomataMod;
import net.mcreator.appliedautomata.BlueprintParser;
import net.mcreator.appliedautomata.ae2.MaterialCost;
import net.mcreator.appliedautomata.ae2.StationLogistics;
import net.mcreator.appliedautomata.ae2.StationNodeListener;
import net.mcreator.appliedautomata.ae2.StationStatus;
import net.mcreator.appliedautomata.block.DroneStationBlock;
import net.mcreator.appliedautomata.build.BuildGeometry;
import net.mcreator.appliedautomata.build.DropCapture;
import net.mcreator.appliedautomata.build.Hologram;
import net.mcreator.appliedautomata.build.ObstacleMode;
import net.mcreator.appliedautomata.build.StationChunkLoader;
import net.mcreator.appliedautomata.config.StationConfig;
import net.mcreator.appliedautomata.init.AppliedautomataModBlockEntities;
import net.mcreator.appliedautomata.init.AppliedautomataModBlocks;
import net.mcreator.appliedautomata.network.BlueprintDownloads;
import net.mcreator.appliedautomata.network.BlueprintTransfers;
import net.mcreator.appliedautomata.network.DroneLaunchPacket;
import net.mcreator.appliedautomata.network.MaterialsPacket;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.mcreator.appliedautomata.security.StationAccess;
import net.mcreator.appliedautomata.security.StationSessions;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Drone Station: holds an uploaded schematic, previews it, then surveys the area and builds it
 * cell by cell with drones whose materials come from the ME network. The server owns all build
 * state. Clients get it through the sync tag and drone packets, and keep only visuals, progress
 * and an ETA.
 */
public class DroneStationBlockEntity extends BlockEntity implements WorldlyContainer, IInWorldGridNodeHost {
	// Building state — station is the source of truth for all build progress
	private BlockPos previewOffset;
	private Rotation previewRotation;
	public boolean isBuilding;
	public boolean isPreviewing;

	/** Ticks between launch attempts. */
	private static final int LAUNCH_INTERVAL = 2;

	// Drones ---------------------------------------------------------------
	private static final double DRONE_SPEED = 0.8;
	/** Blocks around the station within which drone launches are sent. */
	public static final double DRONE_SYNC_RADIUS = 160.0;
	/** Cap on the client drone list. */
	private static final int MAX_CLIENT_DRONES = 1024;
	/** World-update flags for build setBlock calls: send to clients and
	 *  skip neighbour shape updates. */
	private static final int BUILD_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
	/** How many placed blocks the physics phase re-checks per tick. */
	private static final int PHYSICS_UPDATES_PER_TICK = 500;
	/** Ticks after node creation that pending refunds wait for the network
	    before they are refunded anyway. */
	private static final int REFUND_GRACE_TICKS = 100;

	// Minimum ticks between status-only syncs
	private static final int STATUS_SYNC_INTERVAL = 10;
	/** Cells a single launch attempt may pass over without launching a drone. */
	private static final int MAX_SKIPS_PER_LAUNCH = 256;
	/** Ticks the materials snapshot may be reused. */
	private static final int MATERIALS_CACHE_TICKS = 10;
	/**
	 * Marks a tick field that has not been set yet.
	 */
	private static final long NEVER = -1L;

	// Build state persistence
	private static final String TAG_BLUEPRINT = "Blueprint";
	private static final String TAG_OFF_X = "OffsetX";
	private static final String TAG_OFF_Y = "OffsetY";
	private static final String TAG_OFF_Z = "OffsetZ";
	private static final String TAG_ROTATION = "Rotation";
	private static final String TAG_BUILDING = "Building";
	private static final String TAG_PREVIEWING = "Previewing";
	private static final String TAG_BLUEPRINT_NAME = "BlueprintName";
	private static final String TAG_BUILD_TOTAL = "BuildTotal";
	private static final String TAG_BUILD_LAUNCHED = "BuildLaunched";
	private static final String TAG_STATION_OWNER = "StationOwner";
	private static final String TAG_STATION_OWNER_NAME = "StationOwnerName";
	private static final String TAG_ACCESS = "Access";
	private static final String TAG_STATUS = "Status";
	private static final String TAG_STATUS_KEY = "StatusKey";
	private static final String TAG_STATUS_AMOUNT = "StatusAmount";
	private static final String TAG_CREATIVE = "CreativeBuild";
	private static final String TAG_PAUSED = "Paused";
	private static final String TAG_PAUSE_REASON = "PauseReason";
	private static final String TAG_PHASE = "Phase";
	private static final String TAG_SURVEY = "Survey";
	private static final String TAG_BUILDER = "Builder";
	private static final String TAG_BUILDER_NAME = "BuilderName";
	/** Legacy flag: a build that was running when the station was saved. */
	private static final String TAG_RESUME = "ResumeBuild";
	/** Legacy flag: whether that build cleared obstacles. */
	private static final String TAG_CLEAR_AREA = "ClearArea";
	/** Armed obstacle mode, persisted for resume. */
	private static final String TAG_OBSTACLES = "Obstacles";
	/** Refunds waiting for the network. */
	private static final String TAG_REFUNDS = "PendingRefunds";
	private static final String TAG_GRID_NODE = "gridnode";

	// Blueprint storage
	private byte[] rawBlueprintData = new byte[0];
	private String blueprintName = "";

	// Cached parsed blueprint
	@Nullable private BlueprintParser.Blueprint cachedBlueprint = null;
	/** Set when the stored bytes failed to parse, so a corrupt schematic is not
	    re-parsed on every call. Cleared when new bytes are stored. */
	private boolean blueprintParseFailed = false;
	/** The schematic parse runs off the server thread; the result is picked up
	    on a later call. */
	@Nullable private CompletableFuture<BlueprintParser.Blueprint> parseFuture = null;
	/** Which byte array {@link #parseFuture} is parsing. */
	@Nullable private byte[] parseFutureData = null;
	/** Changes on every upload and every load, so clients can tell schematics apart. */
	private int blueprintRevision = 0;
	/**
	 * Shared by every station, so revisions do not repeat within one run.
	 */
	private static final AtomicInteger NEXT_REVISION = new AtomicInteger();

	/** A schematic upload being checked off-thread before it replaces the live
	    one (see {@link #pendingUpload}). */
	private record PendingUpload(UUID uploaderId, String name, byte[] data,
			CompletableFuture<BlueprintParser.Blueprint> parse) {
	}
	/** The schematic upload being parsed off-thread; further uploads are
	    refused until it finishes. */
	@Nullable private PendingUpload pendingUpload = null;

	// Hologram renderer cache
	@Nullable private Hologram hologram = null;

	// Hash of this station's schematic, used by the download UI (see BlueprintDownloads).
	@Nullable private byte[] blueprintHash = null;

	/** {@code level.getGameTime()} of the last {@link #getBlueprint()} call;
	    NEVER = not read since load. Drives dropping the parsed schematic when idle. */
	private long lastBlueprintUse = NEVER;
	/** Idle ticks before the parsed schematic is dropped (the bytes stay). */
	private static final int SERVER_IDLE_DROP_TICKS = 6000;
	private static final int CLIENT_IDLE_DROP_TICKS = 1200;

	/** A build the player asked for while the schematic was still being read
	    off-thread; {@link #tickPendingStart} starts it once the parse lands. */
	private record PendingStart(UUID playerId, ObstacleMode mode, boolean creative, long deadline) {
	}

	@Nullable private PendingStart pendingStart = null;
	/** Ticks a queued build waits for its schematic to parse. */
	private static final int PENDING_START_TIMEOUT_TICKS = 600;

	// Active deliveries ----------------------------------------------------
	/**
	 * One in-flight drone carrying {@code cargo}. On arrival the station places
	 * {@code stateToPlace} (and the companion half, when set) or, when
	 * {@code stateToPlace} is null, removes the block at {@code targetPos}.
	 * If the trip fails, the cargo is refunded.
	 */
	private record ActiveDelivery(
			int cell,
			BlockPos targetPos,
			@Nullable BlockState stateToPlace, // null = remove the block at targetPos
			int companionCell,                 // -1 if this trip has no second half
			@Nullable BlockPos companionPos,
			@Nullable BlockState companionState,
			List<GenericStack> cargo,
			long arriveTick) {
		/** Whether this trip also places a second half alongside the target. */
		public boolean hasCompanion() {
			// A companion needs both its position and its state.
			return companionPos != null && companionState != null;
		}
	}

	private final List<ActiveDelivery> activeDeliveries = new ArrayList<>();

	// Build progress
	private int buildTimer = 0;
	private ObstacleMode obstacleMode = ObstacleMode.STOP;
	private int skippedBlocks = 0;
	// Blocks left untouched because something is in the way, reported when the build finishes.
	private int obstructedSkips = 0;
	// Blocks skipped because their spot holds a protected block.
	private int protectedSkips = 0;
	/** OP override: build without checking the ME network. */
	private boolean creativeBuild = false;

	// Pausing --------------------------------------------------------------
	/** True while a build is paused and can be resumed. */
	private boolean paused = false;
	/** Player-facing reason, shown on the client while paused. */
	private String pauseReason = "";

	// Failsafes ------------------------------------------------------------
	/** Refunds waiting for a working grid (see {@link #TAG_REFUNDS}). */
	private final List<GenericStack> pendingRefunds = new ArrayList<>();
	/** Tick after which pending refunds go out even if the network is offline. */
	private long refundDeadline = Long.MIN_VALUE;
	/** Player the build runs as. */
	@Nullable private UUID builderId = null;
	private String builderName = "";
	/** Set when a build halts at runtime, so its completion notice says why
	    instead of congratulating. */
	@Nullable private String haltMessage = null;

	// Security -------------------------------------------------------------
	/** Earliest tick the next schematic upload is accepted (anti-spam). */
	private long uploadCooldownUntil = 0L;

	// Station ownership access control ---------------------------------------
	@Nullable private UUID stationOwnerId = null;
	private String stationOwnerName = "";
	private StationAccess.Mode accessMode = StationAccess.Mode.PRIVATE;

	// AE2 network integration
	/** Crafting requester and drone-power draw. */
	private final StationLogistics logistics = new StationLogistics(this);

	private final IManagedGridNode mainNode = GridHelper
			.createManagedNode(this, StationNodeListener.INSTANCE)
			.setFlags(GridFlags.REQUIRE_CHANNEL)
			.setIdlePowerUsage(StationLogistics.IDLE_POWER)
			.setInWorldNode(true)
			.setTagName(TAG_GRID_NODE)
			.addService(ICraftingRequester.class, logistics);

	/** True once the ME node has been created. */
	private boolean nodeCreated = false;

	// Network status --------------------------------------------------------
	/** Current station status, synced to clients. */
	private StationStatus status = StationStatus.NO_NETWORK;
	/** Material the status refers to, if any. */
	@Nullable private AEKey statusKey = null;
	/** Amount the status refers to. */
	private long statusAmount = 0;
	private boolean statusDirty = false;
	private long lastStatusSync = NEVER;

	/** {@link #getMaterialsSnapshot}'s last result (see {@link #MATERIALS_CACHE_TICKS}). */
	@Nullable private List<MaterialsPacket.Entry> materialsCache = null;
	private long materialsCacheTick = NEVER;

	// Cached preview bill ----------------------------------------------------
	// Material bill for the whole schematic, cached per parsed blueprint.
	@Nullable private KeyCounter previewBill = null;
	@Nullable private BlueprintParser.Blueprint previewBillFor = null;

	// CLIENT-SIDE drone visualization (populated from DroneLaunchPackets)
	public record ClientDrone(BlockPos target, BlockState cargo, long startTick, int travelTicks,
			boolean destruction) {
		public long endTick() {
			// The client keeps a drone for twice its one-way travel time. Example: startTick 100
			// and travelTicks 10 give an end tick of 120.
			return startTick + 2L * travelTicks;
		}
	}

	private final List<ClientDrone> clientDrones = new ArrayList<>();
	/** Build progress; on the client it is updated by drone packets. */
	private int buildLaunched = 0;
	private int buildTotal = 0;

	public DroneStationBlockEntity(BlockPos pos, BlockState state) {
		super(AppliedautomataModBlockEntities.DRONE_STATION.get(), pos, state);
		this.previewOffset = BlockPos.ZERO;
		this.previewRotation = Rotation.NONE;
		this.isBuilding = false;
		this.isPreviewing = false;
		this.mainNode.setVisualRepresentation(AppliedautomataModBlocks.DRONE_STATION.get());
	}

	// ===== ME NETWORK =====
	public IManagedGridNode getMainNode() {
		return mainNode;
	}

	@Nullable
	public IGridNode getGridNode(Direction dir) {
		return mainNode.getNode();
	}

	public AECableType getCableConnectionType(Direction dir) {
		return AECableType.SMART;
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (level == null)
			return;
		if (level.isClientSide()) {
			BlueprintDownloads.claimPending(this);
		} else {
			// The grid node is created on the first server tick, not during load.
			GridHelper.onFirstTick(this, DroneStationBlockEntity::createNode);
			// Fresh revision per load, so clients don't mistake it for a cached copy.
			this.blueprintRevision = NEXT_REVISION.incrementAndGet();
			// A paused build starts parsing its schematic right away.
			if (paused)
				getBlueprint();
		}
	}

	private void createNode() {
		if (this.nodeCreated || this.isRemoved() || this.level == null)
			return;
		// Set before create, so a second first-tick callback does nothing.
		this.nodeCreated = true;
		mainNode.create(this.level, this.worldPosition);
		// Pending refunds wait this long for the network before going out anyway.
		this.refundDeadline = level.getGameTime() + REFUND_GRACE_TICKS;
		updateNetworkStatus();
	}

	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		mainNode.destroy();
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		mainNode.destroy();
		clientDrones.clear();
	}

	/**
	 * Before the block is removed: refunds in-flight cargo and pending refunds,
	 * ends the build, releases its chunks and closes open station UIs.
	 */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		if (this.level instanceof ServerLevel) { // client cleanup has nothing to return
			for (ActiveDelivery d : activeDeliveries)
				logistics.refund(d.cargo, pos);
			activeDeliveries.clear();
			logistics.refund(pendingRefunds, pos);
			pendingRefunds.clear();
			logistics.endBuild(true); // cargo refunded above — discard the ledger
			releaseChunks();
			StationSessions.clear(level, pos);
		}
		super.preRemoveSideEffects(pos, state);
	}

	/** Grid callback: refreshes the status unless a build is running. */
	public void onGridStateChanged() {
		if (level != null && !level.isClientSide() && !isBuilding)
			updateNetworkStatus(); // builds derive status from their own gates
	}

	private void updateNetworkStatus() {
		setStatus(logistics.networkStatus(), null, 0);
	}

	private void setStatus(StationStatus newStatus, @Nullable AEKey key, long amount) {
		// An unchanged status leaves statusDirty alone, so repeated calls schedule no sync.
		if (newStatus == status && Objects.equals(key, statusKey) && amount == statusAmount)
			return;
		status = newStatus;
		statusKey = key;
		statusAmount = amount;
		statusDirty = true;
	}

	public StationStatus getStatus() {
		return status;
	}

	@Nullable
	public AEKey getStatusKey() {
		return statusKey;
	}

	/** Amount the current status refers to (see {@code statusAmount}). */
	public long getStatusAmount() {
		return statusAmount;
	}

	@Nullable
	public UUID getStationOwnerId() {
		return stationOwnerId;
	}

	public String getStationOwnerName() {
		return stationOwnerName;
	}

	public StationAccess.Mode getAccessMode() {
		return accessMode;
	}

	/** Makes the player the station's owner and the node's owning player. */
	public void claimOwnership(Player player) {
		if (player instanceof FakePlayer)
			return; // a fake player must never own stations
		this.stationOwnerId = player.getUUID();
		this.stationOwnerName = player.getGameProfile().name();
		mainNode.setOwningPlayer(player);
		forceSync();
	}

	/** Changes who may use the station. */
	public void setAccessMode(StationAccess.Mode mode) {
		this.accessMode = mode;
		forceSync();
	}

	// ===== NBT SAVE / LOAD =====
	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		writeSharedData(output);
		mainNode.serialize(output);
		logistics.save(output);

		if (builderId != null) {
			output.store(TAG_BUILDER, UUIDUtil.CODEC, builderId);
			output.putString(TAG_BUILDER_NAME, builderName);
		}
		output.putInt(TAG_OBSTACLES, obstacleMode.ordinal());

		// A running build is saved as paused, so it can be resumed after a reload.
		boolean pausedOnDisk = paused || (isBuilding && haltMessage == null);
		// A running build that has not halted is written as paused, so a reload resumes it. A
		// halted build (haltMessage set) is only finishing its physics pass and is not. In-flight
		// cargo goes into the saved refunds below, so those cells are not counted as launched: 40
		// launched with 3 in flight is saved as 37, floored at 0.
		if (pausedOnDisk) {
			output.putBoolean(TAG_PAUSED, true);
			output.putString(TAG_PAUSE_REASON, paused ? pauseReason : REASON_UNLOADED);
			output.putInt(TAG_BUILD_TOTAL, buildTotal);
			// In-flight deliveries have not landed yet, so they don't count as launched.
			output.putInt(TAG_BUILD_LAUNCHED, Math.max(0, buildLaunched - activeDeliveries.size()));
		}

		// Pending refunds and in-flight cargo are refunded after the next load.
		List<GenericStack> refunds = new ArrayList<>(pendingRefunds);
		for (ActiveDelivery d : activeDeliveries)
			refunds.addAll(d.cargo);
		if (!refunds.isEmpty())
			output.store(TAG_REFUNDS, GenericStack.FAULT_TOLERANT_LIST_CODEC, refunds);
	}

	/** Drops the station's state from the saved data of its item. */
	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// These keys are removed from the item's data. A station placed from that item starts
		// without this station's schematic, owner, build, refunds or grid node.
		for (final String key : new String[]{
				TAG_BLUEPRINT, TAG_BLUEPRINT_NAME, TAG_OFF_X, TAG_OFF_Y, TAG_OFF_Z,
				TAG_ROTATION, TAG_PREVIEWING, TAG_PAUSED, TAG_PAUSE_REASON,
				TAG_BUILD_TOTAL, TAG_BUILD_LAUNCHED, TAG_CREATIVE, TAG_STATION_OWNER,
				TAG_STATION_OWNER_NAME, TAG_ACCESS, TAG_BUILDER, TAG_BUILDER_NAME,
				TAG_RESUME, TAG_CLEAR_AREA, TAG_OBSTACLES, TAG_REFUNDS,
				TAG_GRID_NODE, "CraftingJobs", "SkippedMaterials"
		})
			output.discard(key);
	}

	private void writeSharedData(ValueOutput output) {
		output.putInt(TAG_OFF_X, previewOffset.getX());
		output.putInt(TAG_OFF_Y, previewOffset.getY());
		output.putInt(TAG_OFF_Z, previewOffset.getZ());
		output.putString(TAG_ROTATION, previewRotation.name());
		output.putBoolean(TAG_PREVIEWING, isPreviewing);
		output.putString(TAG_BLUEPRINT_NAME, blueprintName);
		output.putInt(TAG_ACCESS, accessMode.ordinal());
		output.putBoolean(TAG_CREATIVE, creativeBuild);
		if (stationOwnerId != null) {
			output.store(TAG_STATION_OWNER, UUIDUtil.CODEC, stationOwnerId);
			output.putString(TAG_STATION_OWNER_NAME, stationOwnerName);
		}
		if (rawBlueprintData.length > 0) {
			output.store(TAG_BLUEPRINT, Codec.BYTE_BUFFER, ByteBuffer.wrap(rawBlueprintData));
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);

		input.read(TAG_BLUEPRINT, Codec.BYTE_BUFFER).ifPresent(buf -> {
			byte[] data = new byte[buf.remaining()];
			buf.duplicate().get(data);
			rawBlueprintData = data;
			cachedBlueprint = null;
			blueprintParseFailed = false;
		});

		// Clamp, so tampered data can't move the build anywhere.
		if (input.getInt(TAG_OFF_X).isPresent()) {
			previewOffset = DroneSecurity.clampOffset(new BlockPos(
					input.getIntOr(TAG_OFF_X, 0),
					input.getIntOr(TAG_OFF_Y, 0),
					input.getIntOr(TAG_OFF_Z, 0)));
		}
		input.getString(TAG_ROTATION).ifPresent(name -> {
			// An unknown rotation name leaves the current rotation.
			try
			{
				previewRotation = Rotation.valueOf(name);
			} catch (IllegalArgumentException ignored) {
			}
		});
		input.read(TAG_STATION_OWNER, UUIDUtil.CODEC).ifPresent(id -> stationOwnerId = id);
		stationOwnerName = input.getStringOr(TAG_STATION_OWNER_NAME, stationOwnerName);
		input.getInt(TAG_ACCESS).ifPresent(ord -> accessMode = StationAccess.Mode.byOrdinal(ord));
		creativeBuild = input.getBooleanOr(TAG_CREATIVE, creativeBuild);
		boolean wasBuilding = this.isBuilding;
		this.isBuilding = input.getBooleanOr(TAG_BUILDING, this.isBuilding);
		this.paused = input.getBooleanOr(TAG_PAUSED, this.paused);
		this.pauseReason = input.getStringOr(TAG_PAUSE_REASON, this.pauseReason);
		input.getInt(TAG_PHASE).ifPresent(ord -> this.phase = BuildPhase.byOrdinal(ord));
		this.surveyPercent = input.getIntOr(TAG_SURVEY, this.surveyPercent);
		this.buildTotal = input.getIntOr(TAG_BUILD_TOTAL, this.buildTotal);
		this.buildLaunched = input.getIntOr(TAG_BUILD_LAUNCHED, this.buildLaunched);
		if (level != null && level.isClientSide()) {
			// Only transitions are acted on: a build that starts clears the next-block hint and
			// the ETA.
			if (this.isBuilding && !wasBuilding) {
				this.clientNextBlock = null; // a fresh build must learn its own first block
				this.clientBuildFinishedTick = NEVER;
				resetClientEta();
			}
			if (!this.isBuilding && wasBuilding) {
				// A finished build keeps its bar briefly; a paused one does not start that timer.
				this.clientBuildFinishedTick = this.paused ? NEVER : level.getGameTime();
				resetClientEta();
			}
		}
		this.isPreviewing = input.getBooleanOr(TAG_PREVIEWING, this.isPreviewing);
		this.blueprintName = input.getStringOr(TAG_BLUEPRINT_NAME, this.blueprintName);

		if (input.getInt(TAG_STATUS).isPresent()) { // only written in the sync tag
			status = StationStatus.byOrdinal(input.getIntOr(TAG_STATUS, 0));
			statusKey = input.read(TAG_STATUS_KEY, AEKey.CODEC).orElse(null);
			statusAmount = input.getLongOr(TAG_STATUS_AMOUNT, 0L);
		}

		mainNode.deserialize(input);
		logistics.load(input);

		input.read(TAG_BUILDER, UUIDUtil.CODEC).ifPresent(id -> builderId = id);
		builderName = input.getStringOr(TAG_BUILDER_NAME, builderName);

		// Legacy resume flag: reload as a paused build.
		if (input.getBooleanOr(TAG_RESUME, false)) {
			this.paused = true;
			this.pauseReason = REASON_UNLOADED;
			this.obstacleMode = input.getBooleanOr(TAG_CLEAR_AREA, false)
					? ObstacleMode.CLEAR : ObstacleMode.STOP;
		}
		input.getInt(TAG_OBSTACLES).ifPresent(ord -> obstacleMode = ObstacleMode.byOrdinal(ord));
		input.read(TAG_REFUNDS, GenericStack.FAULT_TOLERANT_LIST_CODEC).ifPresent(refunds -> {
			pendingRefunds.clear();
			pendingRefunds.addAll(refunds);
		});
		// Older saves: items stored in slots become pending refunds.
		NonNullList<ItemStack> legacy = NonNullList.withSize(8, ItemStack.EMPTY);
		// Slot-based saves held up to 8 item stacks. Each non-empty one becomes a pending refund.
		ContainerHelper.loadAllItems(input, legacy);
		for (ItemStack stack : legacy) {
			GenericStack owed = stack.isEmpty() ? null : GenericStack.fromItemStack(stack);
			if (owed != null)
				pendingRefunds.add(owed);
		}
	}

	// ===== SYNCHRONIZATION =====
	private CompoundTag createSyncTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		tag.putInt(TAG_OFF_X, previewOffset.getX());
		tag.putInt(TAG_OFF_Y, previewOffset.getY());
		tag.putInt(TAG_OFF_Z, previewOffset.getZ());
		tag.putString(TAG_ROTATION, previewRotation.name());
		tag.putBoolean(TAG_BUILDING, isBuilding);
		tag.putBoolean(TAG_PREVIEWING, isPreviewing);
		tag.putString(TAG_BLUEPRINT_NAME, blueprintName);
		tag.putInt(TAG_BUILD_TOTAL, buildTotal);
		tag.putInt(TAG_BUILD_LAUNCHED, buildLaunched);
		tag.putInt(TAG_ACCESS, accessMode.ordinal());
		tag.putBoolean(TAG_CREATIVE, creativeBuild);
		tag.putBoolean(TAG_PAUSED, paused);
		tag.putString(TAG_PAUSE_REASON, pauseReason);
		tag.putInt(TAG_PHASE, phase.ordinal());
		tag.putInt(TAG_SURVEY, surveyPercent);
		// Station owner, so clients can show owner-only controls.
		if (stationOwnerId != null) {
			tag.store(TAG_STATION_OWNER, UUIDUtil.CODEC, stationOwnerId);
			tag.putString(TAG_STATION_OWNER_NAME, stationOwnerName);
		}

		tag.putInt(TAG_STATUS, status.ordinal());
		tag.putLong(TAG_STATUS_AMOUNT, statusAmount);
		if (statusKey != null)
			tag.store(TAG_STATUS_KEY, AEKey.CODEC, registries.createSerializationContext(NbtOps.INSTANCE), statusKey);

		// The blueprint bytes are not in the sync tag; they reach clients
		// through BlueprintTransfers.
		return tag;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return createSyncTag(registries);
	}

	@Nullable
	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this, (be, registries) -> createSyncTag(registries));
	}

	/** Marks the station changed and sends its state to clients now. */
	public void forceSync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			statusDirty = false; // this packet carries the current status too
			lastStatusSync = level.getGameTime();
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	/** Turning the preview on is ignored while building or paused, or without a schematic. */
	public void setPreviewing(boolean previewing) {
		if (previewing && (isBuilding || paused || !hasBlueprint()))
			return;
		if (this.isPreviewing == previewing)
			return; // avoid redundant syncs
		this.isPreviewing = previewing;
		forceSync();
	}

	/** Cached wireframe of the current block placement. Client only. */
	@Nullable
	public Hologram.Wireframe getWireframe() {
		if (level == null || !level.isClientSide())
			return null;
		BlueprintParser.Blueprint bp = getBlueprint();
		if (bp == null)
			return null;
		if (hologram == null)
			hologram = new Hologram();
		return hologram.get(bp, previewOffset, previewRotation);
	}

	/** World AABB of the preview wireframe; null until it is built. Client only. */
	@Nullable
	public AABB getPreviewBounds() {
		Hologram.Wireframe wireframe = getWireframe();
		if (wireframe == null)
			return null;
		BlockPos o = worldPosition;
		// Wireframe bounds are relative to the station and inclusive, so +1 on the max side covers
		// the last block. Min 0 and max 4 give a box 5 blocks wide.
		return new AABB(
				o.getX() + wireframe.min().getX(), o.getY() + wireframe.min().getY(), o.getZ() + wireframe.min().getZ(),
				o.getX() + wireframe.max().getX() + 1, o.getY() + wireframe.max().getY() + 1, o.getZ() + wireframe.max().getZ() + 1);
	}

	// CLIENT-SIDE DRONE RENDERING
	/** Adds one drone delivery for client visualization (from a DroneLaunchPacket). */
	public void addClientDrone(ClientDrone drone) {
		if (drone.cargo() == null)
			return;
		clientLastTravelTicks = drone.travelTicks();
		// Past 1024 drones the oldest is dropped, so the list stays bounded.
		if (clientDrones.size() >= MAX_CLIENT_DRONES)
			clientDrones.remove(0); // drop the oldest
		clientDrones.add(drone);
	}

	/** Applies build progress from the server (from a DroneLaunchPacket). */
	public void updateClientProgress(int launched, int total, @Nullable BlockState next, boolean nextIsDestruction) {
		this.buildLaunched = launched;
		this.buildTotal = total;
		this.clientNextBlock = next;
		this.clientNextIsDestruction = nextIsDestruction;
		recordLaunchSample(launched);
	}

	/** Recent (game time, launched count) samples for the client ETA, bounded by age and count. */
	private final ArrayDeque<long[]> clientLaunchSamples = new ArrayDeque<>();
	/** The most recent trip's length, added to the ETA. */
	private int clientLastTravelTicks = 0;
	private long clientEtaComputedTick = NEVER;
	private long clientEtaTicks = -1;
	private static final String REASON_UNLOADED = "the Drone Station was unloaded (its chunk unloaded or the server restarted)";
	/** Cells the survey visits per tick. */
	private static final int SURVEY_CELLS_PER_TICK = 65_536;
	/** Live block reads the survey makes per tick. */
	private static final int SURVEY_LOOKUPS_PER_TICK = 32_768;

	private void recordLaunchSample(int launched) {
		if (level == null)
			return;
		long now = level.getGameTime();
		long[] last = clientLaunchSamples.peekLast();
		// A lower count than the last sample means a new or restarted build.
		if (last != null && launched < last[1]) {
			// The counter went backwards: start the measurement over.
			resetClientEta();
		}
		clientLaunchSamples.addLast(new long[]{now, launched});
		// Keeps at most 512 samples, on top of the time-window trim.
		while (clientLaunchSamples.size() > ETA_MAX_SAMPLES)
			clientLaunchSamples.pollFirst();
	}

	private void resetClientEta() {
		clientLaunchSamples.clear();
		clientEtaComputedTick = NEVER;
		clientEtaTicks = -1;
	}

	/** Estimated ticks until the build finishes, or -1 when unknown. Client only. */
	public long getClientEtaTicks() {
		if (level == null || !isBuilding)
			return -1;
		long now = level.getGameTime();
		// Reuse the reading for a short interval instead of recomputing each frame.
		if (clientEtaComputedTick != NEVER && now - clientEtaComputedTick < ETA_REFRESH_TICKS) {
			// Between recomputes, the stored estimate counts down with game time, never below 0.
			// Example: 400 computed at tick 1000 reads 390 at tick 1010.
			return clientEtaTicks < 0 ? -1 : Math.max(0, clientEtaTicks - (now - clientEtaComputedTick));
		}
		clientEtaComputedTick = now;
		clientEtaTicks = computeClientEta(now);
		return clientEtaTicks;
	}

	private long computeClientEta(long now) {
		// Only samples inside the window count.
		while (!clientLaunchSamples.isEmpty() && now - clientLaunchSamples.peekFirst()[0] > ETA_WINDOW_TICKS)
			clientLaunchSamples.pollFirst();
		// Only samples from the last 400 ticks remain when the rate is taken.
		long[] oldest = clientLaunchSamples.peekFirst();
		if (oldest == null)
			return -1;
		long span = now - oldest[0];
		long launched = buildLaunched - oldest[1];
		// Too short a baseline gives a noisy rate; hold off until there is enough.
		if (span < ETA_MIN_SPAN_TICKS || launched < ETA_MIN_LAUNCHES)
			return -1;
		long remaining = (long) buildTotal - buildLaunched;
		if (remaining <= 0)
			return -1;
		// Example: the oldest kept sample is 200 ticks old with 50 launches since, so 4 ticks per
		// launch. 100 remaining gives 400 ticks plus the last drone's travel time.
		double ticksPerLaunch = (double) span / launched; // rate over the recent window
		// Plus the last drone's travel time.
		return (long) Math.ceil(remaining * ticksPerLaunch) + clientLastTravelTicks;
	}

	public int getBuildLaunched() {
		return buildLaunched;
	}

	public int getBuildTotal() {
		return buildTotal;
	}

	/** The station's next block, or null until known. */
	@Nullable
	public BlockState getClientNextBlock() {
		return clientNextBlock;
	}

	public boolean isClientNextDestruction() {
		return clientNextIsDestruction;
	}

	/** True if the build finished (not paused) less than {@code ticks} ago. Client only. */
	public boolean clientBuildFinishedWithin(long ticks) {
		return clientBuildFinishedTick != NEVER && level != null
				&& level.getGameTime() - clientBuildFinishedTick < ticks;
	}

	@Nullable private BlockState clientNextBlock = null;
	private boolean clientNextIsDestruction = false;
	// Client-side game time when the build last finished.
	private long clientBuildFinishedTick = NEVER;
	private static final int ETA_WINDOW_TICKS = 400;
	/** Minimum span and launches before an estimate is shown. */
	private static final int ETA_MIN_SPAN_TICKS = 40;
	private static final int ETA_MIN_LAUNCHES = 4;
	/** How often the ETA is recomputed. */
	private static final int ETA_REFRESH_TICKS = 20;
	/** Cap on retained launch samples, on top of the time window. */
	private static final int ETA_MAX_SAMPLES = 512;

	/** Drones in flight, for client-side rendering. */
	public List<ClientDrone> getClientDrones() {
		return clientDrones;
	}

	// ===== GETTERS / SETTERS =====
	public BlockPos getPreviewOffset() {
		return previewOffset;
	}

	public Rotation getPreviewRotation() {
		return previewRotation;
	}

	/** Rejected while building or paused. */
	public boolean setPreviewOffset(BlockPos previewOffset) {
		if (isBuilding || paused)
			return false;
		this.previewOffset = DroneSecurity.clampOffset(previewOffset);
		forceSync();
		return true;
	}

	public boolean setPreviewRotation(Rotation previewRotation) {
		if (isBuilding || paused)
			return false;
		this.previewRotation = previewRotation;
		forceSync();
		return true;
	}

	public String getBlueprintName() {
		return blueprintName;
	}

	/** Stores an uploaded schematic. Returns null on success, else the reason.
	    Accepted uploads are parsed asynchronously before replacing the live
	    blueprint (see {@link #pendingUpload}). */
	@Nullable
	public String setBlueprintData(ServerPlayer uploader, String name, byte[] data) {
		if (level == null)
			return "Station not ready.";
		if (isBuilding)
			return "Can't change the schematic while building.";
		if (paused)
			return "This build is paused. Resume it or cancel it first.";
		if (pendingUpload != null)
			return "Still reading the last schematic - try again in a moment.";
		if (pendingStart != null)
			return "A build is about to start.";
		long now = level.getGameTime();
		// The remaining cooldown is shown in seconds at 20 ticks per second, so 30 ticks left
		// reads "1.5 s".
		if (now < uploadCooldownUntil)
			return "Too fast - try again in %.1f s.".formatted((uploadCooldownUntil - now) / 20.0);
		// Empty uploads and uploads over 2 MiB (2097152 bytes) are refused. An accepted upload
		// blocks the next one for size / 8192 ticks, at least 20: a 2 MiB file waits 256 ticks,
		// and a 100 KB file waits 20.
		if (data.length == 0 || data.length > DroneSecurity.MAX_BLUEPRINT_BYTES)
			return "Schematic file is too large.";
		// Larger uploads wait longer before the next one.
		uploadCooldownUntil = now + Math.max(DroneSecurity.UPLOAD_COOLDOWN_TICKS,
				data.length / DroneSecurity.UPLOAD_COOLDOWN_BYTES_PER_TICK);
		pendingUpload = new PendingUpload(uploader.getUUID(), sanitizeName(name), data,
				BlueprintParser.parseAsync(data));
		return null;
	}

	/** Adopts a finished {@link #pendingUpload} once its off-thread parse lands.
	    On failure the uploader is told why and the previous blueprint stays. */
	private void finishPendingUpload(ServerLevel level) {
		PendingUpload upload = pendingUpload;
		// Wait until the parse has finished.
		if (upload == null || !upload.parse.isDone())
			return;
		// Cleared before any check, so a failed or refused upload also frees the slot for the next
		// one.
		pendingUpload = null;
		ServerPlayer uploader = level.getServer().getPlayerList().getPlayer(upload.uploaderId);
		BlueprintParser.Blueprint parsed;
		try {
			parsed = upload.parse.join();
		} catch (RuntimeException e) {
			if (uploader != null) {
				uploader.sendSystemMessage(Component.literal("Invalid schematic: "
						+ BlueprintParser.failureMessage(e)).withStyle(ChatFormatting.RED));
				// The upload was not adopted, so the uploader is sent the station's current
				// schematic and state (name, offset, rotation).
				forceSync();
				BlueprintTransfers.sendTo(uploader, this);
			}
			return;
		}
		// The station may have started a build while the parse ran. The parsed upload is then
		// discarded.
		if (isBuilding || paused) {
			if (uploader != null) {
				uploader.sendSystemMessage(Component.literal("Can't change the schematic while building.")
						.withStyle(ChatFormatting.RED));
				forceSync();
				BlueprintTransfers.sendTo(uploader, this);
			}
			return;
		}
		// setBlueprintDataLocal clears cachedBlueprint, so the parsed result must be stored after
		// it.
		setBlueprintDataLocal(upload.name, upload.data);
		// Keep the parse just done, so it isn't parsed again.
		cachedBlueprint = parsed;
		lastBlueprintUse = level.getGameTime();
		this.blueprintRevision = NEXT_REVISION.incrementAndGet();
		materialsCache = null;
		forceSync();
		// Send the new schematic to tracking players.
		BlueprintTransfers.sendToTracking(this);
	}

	/** The armed schematic's exact bytes (empty when none is loaded). */
	public byte[] getRawBlueprintData() {
		return rawBlueprintData;
	}

	public int getBlueprintRevision() {
		return blueprintRevision;
	}

	/**
	 * SHA-256 of the armed schematic; empty when none is loaded. Computed once
	 * per schematic.
	 */
	public byte[] getBlueprintHash() {
		if (rawBlueprintData.length == 0)
			return new byte[0];
		if (blueprintHash == null)
			blueprintHash = BlueprintDownloads.sha256(rawBlueprintData);
		return blueprintHash;
	}

	/** Replaces control characters and path separators and caps the length. */
	private static String sanitizeName(String name) {
		// Control characters, '/' and '\' become '_', then the name is cut to 64 characters: "a/b"
		// becomes "a_b".
		String clean = name.replaceAll("[\\p{Cntrl}/\\\\]", "_");
		return clean.length() > 64
				? clean.substring(0, 64) : clean;
	}

	/** Stores a schematic and resets the preview to face away from the station's front. */
	public void setBlueprintDataLocal(String name, byte[] data) {
		this.blueprintName = name;
		setRawBlueprintData(data);
		this.previewRotation = Rotation.NONE;
		if (this.getBlockState().hasProperty(DroneStationBlock.FACING)) {
			Direction facing = this.getBlockState().getValue(DroneStationBlock.FACING);
			// Puts the preview 5 blocks behind the station's front and 3 up. Facing north (z step
			// -1) gives (0, 3, 5).
			this.previewOffset = new BlockPos(
					facing.getOpposite().getStepX() * 5, 3, facing.getOpposite().getStepZ() * 5
			);
		}
	}

	/** Client-side: applies the schematic the server sent, without entering the upload flow. */
	public void applyServerBlueprint(byte[] data) {
		if (Arrays.equals(data, rawBlueprintData))
			return;
		setRawBlueprintData(data);
	}

	/** Stores raw bytes and drops every parse-derived cache. Does NOT bump the
	    revision; the caller owns that. */
	private void setRawBlueprintData(byte[] data) {
		this.rawBlueprintData = data;
		this.blueprintHash = null;
		this.hologram = null;
		this.cachedBlueprint = null;
		this.blueprintParseFailed = false;
		this.parseFuture = null;
		this.parseFutureData = null;
	}

	/** Returns the parsed blueprint, or null while it is still parsing or if it
	    failed to parse; callers that have to tell them apart check
	    {@link #isBlueprintLoading()}. Never blocks: the parse runs in the
	    background and this returns null until it lands. */
	@Nullable
	public BlueprintParser.Blueprint getBlueprint() {
		if (level != null)
			lastBlueprintUse = level.getGameTime();
		if (cachedBlueprint != null)
			return cachedBlueprint;
		if (rawBlueprintData.length == 0 || blueprintParseFailed)
			return null;
		// The reference comparison ties the running parse to this exact array. Bytes replaced
		// since then start a new parse instead of adopting the old result.
		if (parseFuture != null && parseFutureData == rawBlueprintData) {
			if (!parseFuture.isDone())
				return null; // already underway — pick the result up when it lands
			// join wraps a parse failure in an unchecked exception. The failure is remembered so
			// the same bytes are not parsed again until new bytes are stored.
			try {
				cachedBlueprint = parseFuture.join();
			} catch (RuntimeException e) {
				blueprintParseFailed = true;
			}
			parseFuture = null;
			parseFutureData = null;
			return cachedBlueprint;
		}
		// Identity check: a result for replaced bytes is discarded.
		parseFutureData = rawBlueprintData;
		parseFuture = BlueprintParser.parseAsync(rawBlueprintData);
		return null;
	}

	/** True while there are bytes to parse but no parsed blueprint yet. */
	public boolean isBlueprintLoading() {
		return cachedBlueprint == null && rawBlueprintData.length > 0 && !blueprintParseFailed;
	}

	/** True when a schematic is parsed or valid bytes are waiting to parse. */
	public boolean hasBlueprint() {
		return cachedBlueprint != null || (rawBlueprintData.length > 0 && !blueprintParseFailed);
	}

	/** Releases the parsed representation without touching the stored bytes.
	 *  The bytes re-parse on the next read; a failed parse is not retried. */
	private void dropParsedBlueprint() {
		cachedBlueprint = null;
		parseFuture = null;
		parseFutureData = null;
		previewBill = null;
		previewBillFor = null;
		materialsCache = null; // its entries capture parsed-blueprint counts
		hologram = null;
		// Keep the build data while a build is running, paused or still settling.
		if (!isBuilding && !paused && placedCells == null)
			clearBuildData();
	}

	/** True once the blueprint has gone unused for more than the idle window. */
	private boolean idleFor(long now, int idleTicks) {
		// A blueprint never read since load counts as idle.
		return lastBlueprintUse == NEVER || now - lastBlueprintUse > idleTicks;
	}

	// ===== CELL-BY-CELL BUILD ENGINE =====
	/** Build phase. SURVEY scans the area once; CLEAR removes blocks in the
	    way; BUILD places blocks; PHYSICS re-checks the placed blocks. */
	public enum BuildPhase {
		/** Not building. */
		NONE,
		/** Scanning the build area once. */
		SURVEY,
		/** Removing blocks in the way. */
		CLEAR,
		/** Placing blocks. */
		BUILD,
		/** Re-checking placed blocks. */
		PHYSICS;

		private static final BuildPhase[] VALUES = values();

		public static BuildPhase byOrdinal(int ordinal) {
			// Out-of-range ordinals from saved or synced data read as NONE.
			return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
		}
	}

	private BuildPhase phase = BuildPhase.NONE;
	/** Survey progress in percent (synced). */
	private int surveyPercent = 0;
	// Cell-by-cell build state — allocated per build, cleared on stop/finish.
	@Nullable private BlueprintParser.Blueprint buildBlueprint = null;
	@Nullable private BuildGeometry.Placement buildPlacement = null;
	/** Blueprint palette rotated into the placement frame. */
	@Nullable private BlockState[] buildPalette = null;
	/** Per-palette material cost; null when the block has no item form. */
	@Nullable private List<GenericStack>[] buildCosts = null;
	/** Palette entries that must never be built (command blocks, barriers,
	    bedrock, Drone Stations...). */
	@Nullable private boolean[] paletteForbidden = null;
	/** Palette entries that are never built ({@link MaterialCost#isSkipped}). */
	@Nullable private boolean[] paletteNoTarget = null;
	/** Cells whose block has to be removed (clear mode). */
	@Nullable private BitSet toClear = null;
	/** Cells still needing placement. */
	@Nullable private BitSet toPlace = null;
	/** Cells placed by this build; the physics pass re-checks only these. */
	@Nullable private BitSet placedCells = null;
	/** Next cell to inspect: build from 0 upward; clear from N-1 downward. */
	private int cursor = 0;
	/** Index into {@link #placedCells} for the physics phase. */
	private int physicsCursor = 0;
	/** Material bill gathered by the survey. */
	private KeyCounter surveyBill = new KeyCounter();
	/** Materials in the order they were first met. */
	private final Set<AEKey> surveyOrder = new LinkedHashSet<>();
	private int surveyForbidden;
	private int surveyUnobtainable;
	// Cells with something in the way.
	private int surveyObstructed;
	/** Cells whose spot holds a protected block. */
	private int surveyProtected;
	/** First obstructed cell in visit order, so the player knows where to look. */
	@Nullable private BlockPos surveyFirstObstructed = null;
	private boolean surveyResuming = false;
	private int surveyTotalBefore = 0;
	private int surveyLaunchedBefore = 0;
	private String surveyPauseReason = "";
	private static final String REFUSED_PROTECTED = "you don't have permission to build there (claim or spawn protection)";
	private static final String REFUSED_OBSTRUCTED = "something is in the way";
	/**
	 * The SKIP_* sentinels are matched with equals. Any other non-null string halts the build.
	 */
	private static final String SKIP_OBSTRUCTED = "#skip-obstructed";
	private static final String SKIP_PROTECTED = "#skip-protected";
	private static final String REFUSED_OUTSIDE =
			"it's outside the world (above or below the build limit, or past the world border)";

	public boolean isPaused() {
		return paused;
	}

	public String getPauseReason() {
		return pauseReason;
	}

	/** For the player-facing status line. */
	public BuildPhase getBuildPhase() {
		return phase;
	}

	public int getSurveyPercent() {
		return surveyPercent;
	}

	private BuildGeometry.Placement placement(BlueprintParser.Blueprint blueprint) {
		return new BuildGeometry.Placement(blueprint.dimensions(), previewOffset, previewRotation);
	}

	/**
	 * Starts (or resumes) a build with the chosen obstacle mode. Creative
	 * builds skip the ME network.
	 */
	public void startBuildPhase(ObstacleMode mode, ServerPlayer player, boolean creative) {
		BlueprintParser.Blueprint blueprint = getBlueprint();
		if (blueprint == null || level == null || isBuilding)
			return;
		// A resume ignores the passed mode and creative flag and keeps the paused build's own.
		boolean resuming = paused;
		if (resuming) {
			mode = obstacleMode;
			creative = creativeBuild;
		}
		StationStatus network = logistics.networkStatus();
		if (!creative && network != StationStatus.OK) {
			String s = switch (network) {
				case NO_NETWORK -> "Connect the Drone Station to an ME network first.";
				case NO_POWER -> "The ME network has no power.";
				default -> "The Drone Station needs an ME channel.";
			};
			player.sendSystemMessage(Component.literal(s).withStyle(ChatFormatting.RED));
			return;
		}
		this.builderId = player.getUUID();
		this.builderName = player.getGameProfile().name();
		obstacleMode = mode;
		creativeBuild = creative;
		// Counted anew on a resume too: its survey lists the cells left out for skipped materials
		// again, and the launch counts them once more.
		skippedBlocks = 0;
		obstructedSkips = 0;
		protectedSkips = 0;
		beginSurvey(blueprint, resuming);
		queueBuildChunks();
		isPreviewing = false;
		isBuilding = true;
		paused = false;
		pauseReason = "";
		setStatus(StationStatus.OK, null, 0);
		forceSync();
		// A volume over one tick's survey budget (SURVEY_CELLS_PER_TICK) takes several ticks to
		// survey.
		if (blueprint.volume() > SURVEY_CELLS_PER_TICK)
			player.sendSystemMessage(Component.literal("Checking the build area...").withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Starts the build, or — when the schematic is still being read off-thread —
	 * records the request so the station tick starts it once the parse lands.
	 */
	public void requestBuild(ServerPlayer player, ObstacleMode mode, boolean creative) {
		if (level == null || isBuilding)
			return;
		// getBlueprint also starts the off-thread parse when none is running.
		if (getBlueprint() != null) {
			pendingStart = null;
			startBuildPhase(mode, player, creative);
			return;
		}
		if (!isBlueprintLoading()) {
			player.sendSystemMessage(Component.literal("No schematic loaded!").withStyle(ChatFormatting.RED));
			return;
		}
		pendingStart = new PendingStart(player.getUUID(), mode, creative,
				level.getGameTime() + PENDING_START_TIMEOUT_TICKS);
		player.sendSystemMessage(Component.literal("Reading the schematic - the build starts as soon as it's ready.")
				.withStyle(ChatFormatting.GRAY));
	}

	/** Starts a build queued by {@link #requestBuild} once its schematic has
	    parsed, or gives up when the parse fails or times out. */
	private void tickPendingStart(ServerLevel level, long now) {
		PendingStart pending = pendingStart;
		if (pending == null)
			return;
		if (isBuilding) {
			pendingStart = null;
			return;
		}
		BlueprintParser.Blueprint blueprint = getBlueprint();
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(pending.playerId);
		if (blueprint != null) {
			pendingStart = null;
			if (player != null)
				startBuildPhase(pending.mode, player, pending.creative);
			return;
		}
		// Gives up when the parse failed or after 600 ticks. A requester who is offline when the
		// parse lands gets no build and no message.
		if (!isBlueprintLoading() || now > pending.deadline) {
			pendingStart = null;
			if (player != null)
				player.sendSystemMessage(Component.literal("Couldn't read the schematic, so the build didn't start.")
						.withStyle(ChatFormatting.RED));
		}
	}

	// ===== ONE-SHOT SURVEY + CELL WORK LISTS =====
	/**
	 * Prepares the survey: rotates the palette, works out each entry's cost and
	 * flags, and resets the work lists and tallies.
	 */
	private void beginSurvey(BlueprintParser.Blueprint blueprint, boolean resuming) {
		buildBlueprint = blueprint;
		buildPlacement = placement(blueprint);
		BlockState[] palette = blueprint.palette();
		buildPalette = new BlockState[palette.length];
		buildCosts = new List[palette.length];
		paletteForbidden = new boolean[palette.length];
		paletteNoTarget = new boolean[palette.length];
		for (int p = 0; p < palette.length; p++) {
			BlockState rotated = BuildGeometry.rotate(palette[p], previewRotation);
			buildPalette[p] = rotated;
			paletteForbidden[p] = DroneSecurity.isForbiddenInBlueprint(rotated);
			paletteNoTarget[p] = MaterialCost.isSkipped(rotated);
			buildCosts[p] = MaterialCost.of(rotated);
		}
		toClear = new BitSet();
		toPlace = new BitSet();
		// A resume keeps the earlier placed set, so the final physics pass covers blocks from
		// before the pause.
		if (placedCells == null)
			placedCells = new BitSet();
		activeDeliveries.clear();
		haltMessage = null;
		buildTimer = 0;
		surveyBill = new KeyCounter();
		surveyOrder.clear();
		surveyForbidden = 0;
		surveyUnobtainable = 0;
		surveyObstructed = 0;
		surveyProtected = 0;
		surveyFirstObstructed = null;
		surveyResuming = resuming;
		// A fresh build drops the last build's counts, which stay set after it finishes.
		if (!resuming) {
			buildTotal = 0;
			buildLaunched = 0;
		}
		// Kept so a failed resume can restore them.
		surveyTotalBefore = buildTotal;
		surveyLaunchedBefore = buildLaunched;
		surveyPauseReason = pauseReason;
		cursor = 0;
		surveyPercent = 0;
		phase = BuildPhase.SURVEY;
		materialsCache = null;
	}

	/** Surveys a bounded number of cells per tick. */
	private void tickSurvey(ServerLevel level) {
		BlueprintParser.Blueprint blueprint = buildBlueprint;
		BuildGeometry.Placement placement = buildPlacement;
		if (blueprint == null || placement == null || toClear == null || toPlace == null) {
			stopBuild();
			return;
		}
		if (!tickChunkQueue(level))
			return;
		long now = level.getGameTime();
		short[] cells = blueprint.cells();
		boolean clearing = obstacleMode == ObstacleMode.CLEAR;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int budget = SURVEY_CELLS_PER_TICK;
		int lookups = SURVEY_LOOKUPS_PER_TICK;
		boolean waiting = false;
		// Each tick visits at most SURVEY_CELLS_PER_TICK cells and makes at most
		// SURVEY_LOOKUPS_PER_TICK live block reads. Cells passed over without a read cost only the
		// cell budget. A 1,000,000-cell schematic needs at least 16 ticks to survey.
		while (cursor < cells.length && budget-- > 0 && lookups > 0) {
			int cell = cursor++;
			short p = cells[cell];
			// Cells with nothing to build only matter when clearing.
			boolean target = p >= 0 && !paletteNoTarget[p];
			// A negative palette index is a cell with no block. Such cells, and never-built
			// palette entries, only matter when clearing.
			if (!target && !clearing)
				continue;
			placement.world(blueprint, cell, worldPosition, pos);
			if (pos.equals(worldPosition))
				continue; // never build over the station itself
			if (target && paletteForbidden[p]) {
				surveyForbidden++; // counted, then treated as a cell with nothing to build
				target = false;
				if (!clearing)
					continue;
			}
			// Cells outside the world stay on the list; the launch step halts there.
			if (!isInsideWorld(level, pos)) {
				if (target && !isRiderHalf(blueprint, cell, p))
					toPlace.set(cell);
				continue;
			}
			if (level.isLoaded(pos)) {
				lookups--;
				BlockState existing = level.getBlockState(pos);
				BlockState wanted = target ? buildPalette[p] : null; // null = pure takedown cell
				boolean right = BuildGeometry.matches(existing, wanted);
				// A protected spot is left alone; only a counted (non-rider) target adds to the tally.
				if (!right && DroneSecurity.isProtectedBlock(level, pos, existing)) {
					if (target && !isRiderHalf(blueprint, cell, p))
						surveyProtected++;
					continue;
				}
				// A second half is never cleared on its own.
				if (clearing && !existing.isAir() && !right && !isFlowingLiquid(existing)
						&& !BuildGeometry.isSecondaryHalf(existing))
					toClear.set(cell);
				// Only target cells can go on the placement list. The clear list was decided
				// above.
				if (target)
					surveyPlacement(level, blueprint, placement, cell, p, existing, pos);
			} else {
				// Wait for a forced chunk to load, or pause if it doesn't.
				if (!waitForChunk(pos, now)) {
					pauseBuild(notLoadedReason(pos));
					return;
				}
				// Rewinds onto the unloaded cell so it is surveyed again next tick. chunkWaitStart
				// keeps running, so after CHUNK_WAIT_TICKS the build pauses instead.
				cursor = cell;
				waiting = true;
				break;
			}
		}
		if (!waiting)
			chunkWaitStart = NEVER;
		// Computed in long, because 100 * cursor would overflow an int past about 21 million
		// cells. Example: 500 of 2000 cells surveyed gives 25.
		surveyPercent = (int) (100L * cursor / Math.max(1, cells.length));
		statusDirty = true; // push the percentage to clients
		if (cursor >= cells.length)
			finishSurvey(level);
	}

	// Decides whether a target cell (with its partner half, if any) goes on the work list and the bill.
	private void surveyPlacement(ServerLevel level, BlueprintParser.Blueprint blueprint,
			BuildGeometry.Placement placement, int cell, short p, BlockState existing, BlockPos pos) {
		BlockState local = blueprint.palette()[p];
		int partner = BuildGeometry.matchingPartner(blueprint, cell, local);
		// For a pair whose halves match, only the anchor cell goes on the work list and the bill.
		// Its launch places both halves.
		if (partner >= 0 && BuildGeometry.isSecondaryHalf(local))
			return; // the anchor's pass handles the pair
		BlockState wanted = buildPalette[p];
		BlockState partnerWanted = null;
		BlockState partnerExisting = null;
		BlockPos partnerPos = null;
		if (partner >= 0) {
			partnerWanted = buildPalette[blueprint.cells()[partner]];
			partnerPos = placement.world(blueprint, partner, worldPosition);
			if (isInsideWorld(level, partnerPos) && level.isLoaded(partnerPos))
				partnerExisting = level.getBlockState(partnerPos);
		}
		boolean partnerRight = partnerExisting != null && BuildGeometry.matches(partnerExisting, partnerWanted);
		if (BuildGeometry.matches(existing, wanted) && (partner < 0 || partnerRight))
			return;
		// Protection on the partner keeps the whole pair off the list.
		if (partnerExisting != null && !partnerRight
				&& DroneSecurity.isProtectedBlock(level, partnerPos, partnerExisting)) {
			surveyProtected++;
			return;
		}
		if (obstacleMode != ObstacleMode.CLEAR
				&& (isObstructed(existing, wanted)
				|| partnerExisting != null && isObstructed(partnerExisting, partnerWanted))) {
			// Post-increment, so only the first obstructed cell records its position.
			if (surveyObstructed++ == 0)
				surveyFirstObstructed = pos.immutable();
			return;
		}
		List<GenericStack> cost = buildCosts[p];
		if (cost == null) { // no item form
			if (!creativeBuild) {
				surveyUnobtainable++;
				return;
			}
			cost = List.of(); // creative builds place it for free
		}
		toPlace.set(cell);
		for (GenericStack s : cost) {
			surveyBill.add(s.what(), s.amount());
			surveyOrder.add(s.what());
		}
	}

	/** A second half that has a matching partner: built together with its
	    anchor, never on its own. */
	private static boolean isRiderHalf(BlueprintParser.Blueprint blueprint, int cell, short p) {
		BlockState local = blueprint.palette()[p];
		return BuildGeometry.isSecondaryHalf(local)
				&& BuildGeometry.matchingPartner(blueprint, cell, local) >= 0;
	}

	private void finishSurvey(ServerLevel level) {
		ServerPlayer builder = builderId == null ? null : level.getServer().getPlayerList().getPlayer(builderId);
		if (builder != null && !surveyResuming) {
			if (surveyForbidden > 0)
				builder.sendSystemMessage(Component.literal(surveyForbidden
						+ " restricted block(s) in this schematic will be skipped (command blocks, barriers, bedrock, spawners, Drone Stations...).")
						.withStyle(ChatFormatting.YELLOW));
			if (surveyUnobtainable > 0)
				builder.sendSystemMessage(Component.literal(surveyUnobtainable
						+ " block(s) have no item form (fire, portals...) and will be skipped.")
						.withStyle(ChatFormatting.YELLOW));
		}
		// In STOP mode, any obstruction ends the survey before anything is launched.
		if (obstacleMode == ObstacleMode.STOP && surveyObstructed > 0) {
			if (builder != null)
				builder.sendSystemMessage(Component.literal(obstructionMessage()).withStyle(ChatFormatting.RED));
			failSurvey();
			return;
		}
		// Obstructed cells count as skipped only in BUILD_AROUND. STOP has already failed above,
		// and CLEAR does not count them here.
		obstructedSkips = obstacleMode == ObstacleMode.BUILD_AROUND ? surveyObstructed : 0;
		protectedSkips = surveyProtected;
		if (builder != null && protectedSkips > 0)
			builder.sendSystemMessage(Component.literal(protectedSkips
					+ " block(s) will be skipped because their spot holds an unbreakable block (like bedrock)"
					+ " or part of an ME network.")
					.withStyle(ChatFormatting.YELLOW));
		if (builder != null && obstructedSkips > 0) {
			BlockPos first = surveyFirstObstructed;
			builder.sendSystemMessage(Component.literal(obstructedSkips + " block(s) have something in the way"
					+ (first == null ? "" : " (first at " + first.toShortString() + ")") + " and will be skipped.")
					.withStyle(ChatFormatting.YELLOW));
		}
		int total = toClear.cardinality() + toPlace.cardinality();
		if (total == 0) {
			if (builder != null)
				builder.sendSystemMessage(Component.literal(surveyResuming
						? "Nothing left to build - the paused build is already complete."
						: "Nothing to build - everything is already in place.")
						.withStyle(ChatFormatting.GREEN));
			toClear = null;
			toPlace = null;
			phase = BuildPhase.NONE;
			isBuilding = false;
			paused = false;
			logistics.endBuild(false);
			creativeBuild = false;
			buildTotal = 0;
			buildLaunched = 0;
			releaseChunks();
			updateNetworkStatus();
			forceSync();
			return;
		}
		// The bill and the first-met order go to the ledger. Both are reset here so the survey's
		// copies are not reused.
		logistics.beginBuild(surveyBill, new ArrayList<>(surveyOrder));
		surveyBill = new KeyCounter();
		surveyOrder.clear();
		if (surveyResuming) {
			// A resumed build keeps its original total and counts what is already in place as
			// launched. Example: 1000 before and 300 still needed gives 1000 total and 700
			// launched. If 1200 are now needed, the total grows to 1200 with 0 launched.
			buildTotal = Math.max(surveyTotalBefore, total);
			buildLaunched = buildTotal - total;
		} else {
			buildTotal = total;
			buildLaunched = 0;
		}
		phase = toClear.isEmpty() ? BuildPhase.BUILD : BuildPhase.CLEAR;
		// The clear phase walks from the highest cell index down (previousSetBit from volume - 1).
		// The build phase walks up from 0.
		cursor = phase == BuildPhase.CLEAR ? buildBlueprint.volume() - 1 : 0;
		materialsCache = null;
		forceSync(); // clients show the real numbers now
		if (builder != null) {
			Component message;
			if (surveyResuming)
				message = Component.literal("Build resumed - carrying on from where it stopped.")
						.withStyle(ChatFormatting.GREEN);
			else if (creativeBuild)
				message = Component.literal("OP override: drones deployed, building from nothing!")
						.withStyle(ChatFormatting.LIGHT_PURPLE);
			else
				message = Component.literal("Drones deployed!").withStyle(ChatFormatting.GREEN);
			builder.sendSystemMessage(message);
		}
	}

	private void failSurvey() {
		releaseChunks();
		toClear = null;
		toPlace = null;
		phase = BuildPhase.NONE;
		isBuilding = false;
		if (surveyResuming) {
			paused = true; // still resumable
			pauseReason = surveyPauseReason;
			buildTotal = surveyTotalBefore;
			buildLaunched = surveyLaunchedBefore;
			// pauseBuild, not endBuild, so the ledger is kept for the next resume.
			logistics.pauseBuild();
		} else {
			logistics.endBuild(false);
			creativeBuild = false;
			buildTotal = 0;
			buildLaunched = 0;
		}
		updateNetworkStatus();
		forceSync();
	}

	/**
	 * Pauses a running or surveying build (e.g. part of the area is not loaded).
	 * Blocks already built stay; in-flight cargo is refunded.
	 */
	private void pauseBuild(String reason) {
		for (ActiveDelivery d : activeDeliveries)
			logistics.refund(d.cargo, worldPosition);
		int inFlight = activeDeliveries.size();
		activeDeliveries.clear();
		boolean surveying = phase == BuildPhase.SURVEY;
		toClear = null;
		toPlace = null;
		phase = BuildPhase.NONE;
		logistics.pauseBuild();
		releaseChunks(); // a paused build holds no tickets
		// A resume that pauses during its survey goes back to the counters saved in beginSurvey.
		// Otherwise, refunded in-flight drones no longer count as launched.
		if (surveying && surveyResuming) {
			buildTotal = surveyTotalBefore;
			buildLaunched = surveyLaunchedBefore;
		} else {
			buildLaunched = Math.max(0, buildLaunched - inFlight);
		}
		isBuilding = false;
		paused = true;
		pauseReason = reason;
		materialsCache = null;
		updateNetworkStatus();
		forceSync();
		if (builderId != null && level instanceof ServerLevel sl) {
			ServerPlayer builder = sl.getServer().getPlayerList().getPlayer(builderId);
			if (builder != null)
				builder.sendSystemMessage(Component.literal("Build paused: " + reason
						+ ". Open the Drone Station and press \"Resume Build\" to carry on from where it stopped.")
						.withStyle(ChatFormatting.GOLD));
		}
	}

	private static boolean isInsideWorld(ServerLevel level, BlockPos pos) {
		return level.isInsideBuildHeight(pos.getY()) && level.getWorldBorder().isWithinBounds(pos);
	}

	private static boolean isFlowingLiquid(BlockState state) {
		return state.getBlock() instanceof LiquidBlock && !state.getFluidState().isSource();
	}

	private static String notLoadedReason(BlockPos pos) {
		return "part of the build area isn't loaded (" + pos.toShortString() + ")";
	}

	public boolean isCreativeBuild() {
		return creativeBuild;
	}

	private String obstructionMessage() {
		BlockPos first = surveyFirstObstructed;
		return surveyObstructed + " block(s) are in the way"
				+ (first == null ? "" : " (first at " + first.toShortString() + ")")
				+ ". Remove them, or set \"Blocks in the way\" to Build around them or Clear them.";
	}

	/**
	 * True when a block is not air, not the wanted state and not replaceable.
	 */
	private static boolean isObstructed(BlockState existing, @Nullable BlockState target) {
		return !existing.isAir() && !BuildGeometry.matches(existing, target) && !existing.canBeReplaced();
	}

	/** Cancels the build: blocks already placed stay, in-flight cargo is refunded. */
	public boolean stopBuild() {
		if (!isBuilding && !paused)
			return false;

		for (ActiveDelivery d : activeDeliveries)
			logistics.refund(d.cargo, worldPosition);
		activeDeliveries.clear();
		toClear = null;
		toPlace = null;
		// A cancelled build gets no physics pass, unlike a halted one.
		placedCells = null;
		phase = BuildPhase.NONE;
		logistics.endBuild(true);
		releaseChunks();
		clearBuildData();

		pendingStart = null;
		isBuilding = false;
		paused = false;
		pauseReason = "";
		creativeBuild = false;
		buildTotal = 0;
		buildLaunched = 0;
		materialsCache = null;
		updateNetworkStatus();
		forceSync();
		return true;
	}

	/** Excludes one material line from the running build. */
	public boolean skipMaterial(AEKey key) {
		if (!isBuilding)
			return false;
		if (!logistics.skip(key))
			return false;
		if (key.equals(statusKey))
			setStatus(StationStatus.OK, null, 0); // the build is no longer blocked on it
		materialsCache = null;
		setChanged();
		return true;
	}

	/**
	 * Fake player for security-checked building, or null if there is no builder.
	 */
	@Nullable
	private FakePlayer builder(ServerLevel level) {
		return builderId == null ? null : DroneSecurity.builderFor(level, builderId, builderName);
	}

	/** Places target (+ companion) as the builder. Returns null on success, one
	    of the {@code SKIP_*} sentinels to skip this cell, or a human-readable
	    reason to halt the whole build. */
	@Nullable
	private String placeAsBuilder(ServerLevel level, FakePlayer builder, ActiveDelivery d) {
		BlockPos pos = d.targetPos;
		boolean pair = d.hasCompanion();
		// Both halves are checked against the world before anything changes.
		if (!DroneSecurity.isInsideWorld(level, pos)
				|| pair && !DroneSecurity.isInsideWorld(level, d.companionPos))
			return REFUSED_OUTSIDE;
		// Clear whatever is in the way first, then check permission to place.
		String cleared = clearObstruction(level, builder, pos, d.stateToPlace);
		if (cleared != null)
			return cleared;
		if (pair) {
			cleared = clearObstruction(level, builder, d.companionPos, d.companionState);
			if (cleared != null)
				return cleared;
		}
		// Permission to place is checked only after the spot has been cleared.
		if (!DroneSecurity.mayAttemptPlace(level, builder, pos))
			return REFUSED_PROTECTED;
		if (pair && !DroneSecurity.mayAttemptPlace(level, builder, d.companionPos))
			return REFUSED_PROTECTED;
		// Snapshots are taken before anything is placed, so a cancelled
		// placement is rolled back; a pair fires one multi-block event.
		BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos, BUILD_FLAGS);
		// Both snapshots are taken before either setBlock, so a cancelled or throwing placement
		// restores both spots. The companion is restored first, the reverse of placing.
		BlockSnapshot companionSnapshot = pair
				? BlockSnapshot.create(level.dimension(), level, d.companionPos, BUILD_FLAGS)
				: null;
		try {
			level.setBlock(pos, d.stateToPlace, BUILD_FLAGS);
			if (pair)
				level.setBlock(d.companionPos, d.companionState, BUILD_FLAGS);
			// A pair is reported as one multi-block placement, so a cancelling handler refuses
			// both halves together.
			boolean cancelled = pair
					? EventHooks.onMultiBlockPlace(builder, List.of(snapshot, companionSnapshot), Direction.UP)
					: EventHooks.onBlockPlace(builder, snapshot, Direction.UP);
			if (cancelled) {
				if (companionSnapshot != null)
					companionSnapshot.restore();
				snapshot.restore();
				return REFUSED_PROTECTED;
			}
		} catch (RuntimeException e) {
			// Roll back as for a cancelled event, then rethrow.
			try {
				if (companionSnapshot != null)
					companionSnapshot.restore();
				snapshot.restore();
			} catch (RuntimeException ignored) {
				// already unwinding; the original error is what gets reported
			}
			// Rethrown to the arrival loop in tickBuild, which turns it into a halt with a reason.
			throw e;
		}
		if (placedCells != null) {
			placedCells.set(d.cell);
			if (pair && d.companionCell >= 0)
				placedCells.set(d.companionCell);
		}
		return null;
	}

	/** Null = free to proceed (nothing in the way, or CLEAR cleared it). */
	@Nullable
	private String clearObstruction(ServerLevel level, FakePlayer builder, BlockPos pos, BlockState target) {
		BlockState existing = level.getBlockState(pos);
		if (!isObstructed(existing, target))
			return null;
		if (DroneSecurity.isProtectedBlock(level, pos, existing))
			return SKIP_PROTECTED;
		return switch (obstacleMode) {
			case CLEAR -> breakAsBuilder(level, builder, pos);
			case BUILD_AROUND -> SKIP_OBSTRUCTED;
			case STOP -> "something is in the way (\"Blocks in the way\" is set to Don't build)";
		};
	}

	/**
	 * Breaks the block at {@code pos} as the builder, its drops going to the
	 * network. Returns null on success, a skip sentinel, or a reason to halt.
	 */
	@Nullable
	private String breakAsBuilder(ServerLevel level, FakePlayer builder, BlockPos pos) {
		BlockState current = level.getBlockState(pos);
		// Nothing to break counts as success.
		if (current.isAir())
			return null;
		if (!DroneSecurity.isInsideWorld(level, pos))
			return REFUSED_OUTSIDE;
		if (DroneSecurity.isProtectedBlock(level, pos, current))
			return SKIP_PROTECTED;
		if (!DroneSecurity.mayBreak(level, builder, pos, current))
			return "you don't have permission to break blocks there (claim or spawn protection)";
		breakIntoNetwork(level, pos, current, builder);
		return null;
	}

	// ===== RUNTIME FAILSAFE =====
	/**
	 * Stops the build at runtime with a reason: in-flight cargo is refunded and
	 * the physics pass runs over what was placed before the build finishes.
	 */
	private void haltBuild(BlockPos where, String reason) {
		for (ActiveDelivery d : activeDeliveries)
			logistics.refund(d.cargo, worldPosition);
		activeDeliveries.clear();
		toClear = null;
		toPlace = null;
		logistics.endBuild(true);
		// isBuilding stays true with phase PHYSICS. tickBuild then runs the physics pass, and
		// finishBuild reports this message instead of "complete".
		haltMessage = "Build stopped at " + where.toShortString() + ": " + reason + ".";
		// The blocks placed so far still get their physics pass.
		phase = BuildPhase.PHYSICS;
		physicsCursor = 0;
		setChanged();
	}

	/** Breaks a block and sends its drops to the network; creative builds collect no loot drops. */
	private void breakIntoNetwork(ServerLevel level, BlockPos pos, BlockState state, @Nullable FakePlayer breaker) {
		List<ItemStack> drops = new ArrayList<>();
		// Loot is rolled only for non-creative builds, and only when the block-drops game rule is
		// on.
		if (!creativeBuild && level.getGameRules().get(GameRules.BLOCK_DROPS)) {
			BlockEntity blockEntity = level.getBlockEntity(pos);
			drops.addAll(Block.getDrops(state, level, pos, blockEntity, breaker, ItemStack.EMPTY));
		}
		// Capture anything spawned during destroyBlock too (e.g. drops from a
		// block entity's removal), not just the loot roll above.
		drops.addAll(DropCapture.capture(level, pos,
				() -> level.destroyBlock(pos, false, breaker)));
		// destroyBlock is told not to drop, and anything that still spawns at pos during it is
		// captured. Everything collected is handed to storeOrDrop together.
		if (!drops.isEmpty())
			logistics.storeOrDrop(drops, pos);
	}

	/**
	 * Ends a finished (or halted) build and tells the builder the outcome.
	 */
	private void finishBuild(ServerLevel level) {
		isBuilding = false;
		paused = false;
		pauseReason = "";
		phase = BuildPhase.NONE;
		toClear = null;
		toPlace = null;
		placedCells = null;
		creativeBuild = false;
		logistics.endBuild(false);
		releaseChunks();
		// buildTotal/buildLaunched stay set so the client keeps showing 100%.
		clearBuildData();
		materialsCache = null;
		updateNetworkStatus();
		forceSync();
		if (builderId != null) {
			ServerPlayer builder = level.getServer().getPlayerList().getPlayer(builderId);
			if (builder != null) {
				if (haltMessage != null) // a halted build reports the halt, never "complete"
					builder.sendSystemMessage(Component.literal(haltMessage).withStyle(ChatFormatting.RED));
				else {
					builder.sendSystemMessage(Component.literal("Build complete"
							+ (blueprintName.isEmpty() ? "" : ": " + blueprintName))
							.withStyle(ChatFormatting.GREEN));
					if (skippedBlocks > 0)
						builder.sendSystemMessage(Component.literal(skippedBlocks
								+ " block(s) were left out because their materials were skipped. Run the build again once you have them to fill the gaps.")
								.withStyle(ChatFormatting.YELLOW));
					if (obstructedSkips > 0)
						builder.sendSystemMessage(Component.literal(obstructedSkips
								+ " block(s) were skipped because something was in the way.")
								.withStyle(ChatFormatting.YELLOW));
					if (protectedSkips > 0)
						builder.sendSystemMessage(Component.literal(protectedSkips
								+ " block(s) were skipped because their spot holds an unbreakable block (like bedrock)"
								+ " or part of an ME network.")
								.withStyle(ChatFormatting.YELLOW));
				}
			}
		}
		haltMessage = null;
	}

	/** Re-checks the blocks this build placed, a budget per tick: blocks that
	    can't survive are broken into the network, the rest update their
	    neighbours. Returns true once every placed cell has been visited. */
	private boolean runPhysicsUpdates(ServerLevel level) {
		BitSet placed = placedCells;
		BlueprintParser.Blueprint blueprint = buildBlueprint;
		BuildGeometry.Placement placement = buildPlacement;
		if (placed == null || blueprint == null || placement == null)
			return true;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int budget = PHYSICS_UPDATES_PER_TICK;
		while (budget-- > 0) {
			// physicsCursor persists across ticks. Each tick checks at most 500 placed cells, and
			// unloaded or air cells still use up budget. Example: 1200 placed cells take three
			// ticks.
			int cell = placed.nextSetBit(physicsCursor);
			if (cell < 0)
				return true; // scan complete
			physicsCursor = cell + 1;
			placement.world(blueprint, cell, worldPosition, pos);
			if (!level.isLoaded(pos))
				continue;
			BlockState state = level.getBlockState(pos);
			if (state.isAir())
				continue;
			try
			{
				// The loop reuses the mutable position, so a fixed copy is handed over for
				// breaking.
				if (!state.canSurvive(level, pos))
					breakIntoNetwork(level, pos.immutable(), state, null);
				else
					level.updateNeighborsAt(pos, state.getBlock());
			} catch (RuntimeException e) {
				// Another mod's handler throwing must not stop the build; log and move on.
				AppliedautomataMod.LOGGER.error(
						"Applied Automata: another mod threw an error while updating {} at {}",
						state, pos.toShortString(), e);
			}
		}
		return false;
	}

	// ===== MAIN TICK =====
	/**
	 * Dispatches to the server loop or the client loop.
	 */
	public void tick() {
		if (level == null)
			return;
		if (level.isClientSide()) {
			tickClient(level.getGameTime());
			return;
		}
		final ServerLevel serverLevel = (ServerLevel) level;
		try {
			tickServer(serverLevel);
		} catch (final RuntimeException | LinkageError e) {
			// LinkageError is caught too, so a class-loading failure stops this station's build
			// instead of escaping the tick.
			onTickError(serverLevel, e);
		}
	}

	private void tickServer(final ServerLevel serverLevel) {
		final long now = serverLevel.getGameTime();
		tickHousekeeping(serverLevel, now);
		finishPendingUpload(serverLevel);
		tickPendingStart(serverLevel, now);
		if (isBuilding) {
			tickBuild(serverLevel, now);
		} else {
			// Outside a build, leftover placed cells (after a pause) still get their physics pass.
			// The set is kept while paused, so a resume re-checks them too.
			if (placedCells != null && runPhysicsUpdates(serverLevel)) {
				if (!paused)
					placedCells = null;
			}
			// While idle, the network status is refreshed every 20 ticks. During a build, the
			// build sets it.
			if (now % 20L == 0)
				updateNetworkStatus();
			// Every 200 ticks, a station idle for more than 6000 ticks drops its parsed schematic.
			// This never happens while it may still be needed: paused, physics pending, an upload
			// parsing or a start queued.
			if (now % 200L == 0 && cachedBlueprint != null && !paused
					&& placedCells == null && pendingUpload == null && pendingStart == null
					&& idleFor(now, SERVER_IDLE_DROP_TICKS))
				dropParsedBlueprint();
		}
		// Status changes reach clients at most once per STATUS_SYNC_INTERVAL ticks. forceSync
		// clears statusDirty.
		if (statusDirty && (lastStatusSync == NEVER || now - lastStatusSync >= STATUS_SYNC_INTERVAL))
			forceSync();
	}

	private void tickClient(final long now) {
		// The client checks every 100 ticks and never drops the schematic while it is previewed,
		// built or paused.
		if (now % 100L != 0 || isPreviewing || isBuilding || paused)
			return;
		if ((cachedBlueprint != null || hologram != null || parseFuture != null)
				&& idleFor(now, CLIENT_IDLE_DROP_TICKS))
			dropParsedBlueprint();
	}

	private long lastTickErrorLog = NEVER;

	/**
	 * Handles an error thrown by the server tick: logs it and, if a build was
	 * active, refunds in-flight cargo and stops the build.
	 */
	private void onTickError(ServerLevel level, Throwable error) {
		long now = level.getGameTime();
		// Placed cells still awaiting physics count as a build, so they are dropped too.
		boolean hadBuild = isBuilding || paused || placedCells != null;
		// Log at most once every 200 ticks.
		if (lastTickErrorLog == NEVER || now - lastTickErrorLog >= 200) {
			lastTickErrorLog = now;
			AppliedautomataMod.LOGGER.error(
					"Applied Automata: the Drone Station at {} ran into an error{}",
					worldPosition.toShortString(), hadBuild ? " and stopped its build" : "", error);
		}
		// Without a build there is nothing to unwind. Each cleanup step below is wrapped on its
		// own so one failure does not skip the rest.
		if (!hadBuild) {
			return;
		}
		for (ActiveDelivery d : activeDeliveries) {
			try
			{
				logistics.refund(d.cargo, worldPosition);
			} catch (RuntimeException | LinkageError ignored) {
			}
		}
		activeDeliveries.clear();
		try
		{
			logistics.endBuild(true); // refunds already booked above
		} catch (RuntimeException | LinkageError ignored) {
		}
		try
		{
			releaseChunks();
		} catch (RuntimeException | LinkageError ignored) {
		}
		toClear = null;
		toPlace = null;
		placedCells = null;
		clearBuildData();
		phase = BuildPhase.NONE;
		isBuilding = false;
		paused = false;
		pauseReason = "";
		creativeBuild = false;
		buildTotal = 0;
		buildLaunched = 0;
		haltMessage = null; // a stale line must not explain the NEXT build
		pendingStart = null;
		materialsCache = null;
		try
		{
			setStatus(StationStatus.NO_NETWORK, null, 0);
			updateNetworkStatus();
		} catch (RuntimeException | LinkageError ignored) {
		}
		try
		{
			forceSync();
		} catch (RuntimeException | LinkageError ignored) {
		}
		try
		{
			ServerPlayer builder = builderId == null ? null
					: level.getServer().getPlayerList().getPlayer(builderId);
			if (builder != null)
				builder.sendSystemMessage(Component.literal("Build stopped: the Drone Station ran into an error"
						+ " (details are in the server log). Blocks already placed stay where they are;"
						+ " run the build again to finish it.").withStyle(ChatFormatting.RED));
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	private void clearBuildData() {
		buildBlueprint = null;
		buildPlacement = null;
		buildPalette = null;
		buildCosts = null;
		paletteForbidden = null;
		paletteNoTarget = null;
		// placedCells is not cleared here; the callers decide.
	}

	// ===== CHUNK LOADING =====
	/** Chunks this station currently keeps forced for its build. */
	private final LongOpenHashSet forcedChunks = new LongOpenHashSet();
	/** Chunks still to be forced, in order: the station's own chunk first. */
	private final LongArrayList chunkQueue = new LongArrayList();
	private int chunkQueueIndex = 0;
	/** Tick the build first had to wait for a forced chunk to load. */
	private long chunkWaitStart = NEVER;
	private static final int CHUNK_LOADS_PER_TICK = 4;
	/** Queue entries handled per tick. */
	private static final int CHUNK_TICKETS_PER_TICK = 64;
	/** Ticks to wait for a forced chunk to load before pausing the build. */
	private static final int CHUNK_WAIT_TICKS = 200;

	private static long chunkKey(int cx, int cz) {
		// Packs the chunk X into the high 32 bits and the chunk Z into the low 32. The mask stops
		// a negative Z from sign-extending over X. Example: cx = -1, cz = 2 gives
		// 0xFFFFFFFF00000002, and (int) (key >> 32) = -1, (int) key = 2 recover them.
		return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
	}

	/** Queues every chunk of the build area for forcing (the station's own
	    chunk first), when the config asks to keep the build area loaded. */
	private void queueBuildChunks() {
		chunkQueue.clear();
		chunkQueueIndex = 0;
		chunkWaitStart = NEVER;
		BlueprintParser.Blueprint blueprint = buildBlueprint;
		BuildGeometry.Placement placement = buildPlacement;
		// Nothing is forced when the config leaves the build area to normal loading. waitForChunk
		// then never waits.
		if (blueprint == null || placement == null || !StationConfig.keepBuildAreaLoaded())
			return;
		int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		// Only the four corners of the footprint are projected: a quarter-turn rotation maps the
		// rectangle onto another rectangle, so the corners bound every cell. A 1-wide side uses
		// index 0 for both ends.
		for (int lx : new int[]{0, Math.max(0, blueprint.sizeX() - 1)}) {
			for (int lz : new int[]{0, Math.max(0, blueprint.sizeZ() - 1)}) {
				int x = worldPosition.getX() + placement.relX(lx, lz);
				int z = worldPosition.getZ() + placement.relZ(lx, lz);
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minZ = Math.min(minZ, z);
				maxZ = Math.max(maxZ, z);
			}
		}
		// The station's own chunk first.
		LongOpenHashSet wanted = new LongOpenHashSet();
		wanted.add(chunkKey(worldPosition.getX() >> 4, worldPosition.getZ() >> 4));
		chunkQueue.add(chunkKey(worldPosition.getX() >> 4, worldPosition.getZ() >> 4));
		// The arithmetic shift by 4 floors toward negative infinity, so x = -1 lands in chunk -1,
		// not 0 as division by 16 would give. The set skips the station's chunk when the area
		// covers it.
		for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
			for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
				long key = chunkKey(cx, cz);
				if (wanted.add(key))
					chunkQueue.add(key);
			}
		}
	}

	/** Forces queued chunks a few per tick. Returns true once the queue is done. */
	private boolean tickChunkQueue(ServerLevel level) {
		if (chunkQueueIndex >= chunkQueue.size())
			return true;
		int loads = 0;
		for (int t = 0; chunkQueueIndex < chunkQueue.size()
				&& loads < CHUNK_LOADS_PER_TICK && t < CHUNK_TICKETS_PER_TICK; t++) {
			long key = chunkQueue.getLong(chunkQueueIndex++);
			// Reverses chunkKey: the arithmetic shift restores a negative X, and the int cast
			// keeps the low 32 bits as Z.
			int cx = (int) (key >> 32), cz = (int) key;
			if (forcedChunks.contains(key))
				continue;
			// Each tick forces at most 4 chunks that still have to load and handles at most 64
			// queue entries. Chunks already present don't use the load budget.
			if (!level.hasChunk(cx, cz))
				loads++; // only chunks that still have to load count against the budget
			StationChunkLoader.force(level, worldPosition, cx, cz, true);
			forcedChunks.add(key);
		}
		// While entries remain, tickSurvey returns without surveying.
		if (chunkQueueIndex < chunkQueue.size())
			return false;
		chunkQueue.clear();
		chunkQueueIndex = 0;
		return true;
	}

	/** Releases every chunk this build forced. */
	private void releaseChunks() {
		chunkQueue.clear();
		chunkQueueIndex = 0;
		chunkWaitStart = NEVER;
		if (forcedChunks.isEmpty())
			return;
		if (level instanceof ServerLevel sl)
			for (long key : forcedChunks)
				StationChunkLoader.force(sl, worldPosition, (int) (key >> 32), (int) key, false);
		forcedChunks.clear();
	}

	/**
	 * True while a chunk this station forced is still loading and the wait
	 * has not timed out. A chunk it never forced is not waited for.
	 */
	private boolean waitForChunk(BlockPos pos, long now) {
		// Only a chunk this station forced is waited for; any other unloaded chunk pauses the
		// build at once. The wait clock is shared and reset once a target is loaded. After 200
		// ticks the caller pauses.
		if (!forcedChunks.contains(chunkKey(pos.getX() >> 4, pos.getZ() >> 4)))
			return false;
		if (chunkWaitStart == NEVER)
			chunkWaitStart = now;
		return now - chunkWaitStart < CHUNK_WAIT_TICKS;
	}

	/** Sends pending refunds once the network is online or the grace period is over. */
	private void tickHousekeeping(ServerLevel level, long now) {
		// Nothing is refunded before the grid node exists.
		if (!nodeCreated)
			return;
		boolean online = logistics.networkStatus() == StationStatus.OK;
		// Pending refunds go out when the network is online, or once REFUND_GRACE_TICKS (100) have
		// passed since node creation, whichever comes first.
		if (!pendingRefunds.isEmpty() && (online || now >= refundDeadline)) {
			logistics.refund(pendingRefunds, worldPosition);
			pendingRefunds.clear();
			setChanged();
		}
	}

	/** Core build processing: handle arrived drones, then launch new ones. */
	private void tickBuild(ServerLevel level, long now) {
		if (phase == BuildPhase.SURVEY) {
			tickSurvey(level);
			return;
		}
		FakePlayer builder = builder(level);
		if (builder == null || buildBlueprint == null || buildPlacement == null) {
			stopBuild();
			return;
		}

		// ARRIVALS — handled in launch order.
		Iterator<ActiveDelivery> it = activeDeliveries.iterator();
		while (it.hasNext()) {
			ActiveDelivery d = it.next();
			if (now < d.arriveTick)
				continue;
			BlockPos target = d.targetPos;
			BlockPos companion = d.companionPos;
			// A position outside the world is not treated as unloaded. It falls through to
			// placeAsBuilder, which refuses it and halts the build.
			boolean unloaded = isInsideWorld(level, target) && !level.isLoaded(target)
					|| companion != null && isInsideWorld(level, companion) && !level.isLoaded(companion);
			if (unloaded) {
				// continue leaves the delivery in the list, so it is retried next tick.
				if (waitForChunk(target, now))
					continue; // forced chunk still loading — try again next tick
				// Removed before pausing, because pauseBuild refunds and clears every delivery
				// still in the list. The return keeps the iterator off that cleared list.
				it.remove();
				logistics.refund(d.cargo, worldPosition);
				pauseBuild(notLoadedReason(target));
				return;
			}
			it.remove();
			String refusal;
			try {
				refusal = d.stateToPlace != null
						? placeAsBuilder(level, builder, d)
						: breakAsBuilder(level, builder, target);
			} catch (RuntimeException e) {
				// Another mod's handler throwing halts the build with a reason instead of escaping.
				AppliedautomataMod.LOGGER.error(
						"Applied Automata: another mod threw an error while a drone was working at {}",
						target.toShortString(), e);
				String what = d.stateToPlace != null
						? "placing " + d.stateToPlace.getBlock().getName().getString() : "removing a block";
				refusal = "another mod threw an error while " + what + " (details in the server log)";
			}
			if (SKIP_OBSTRUCTED.equals(refusal)) {
				logistics.refund(d.cargo, worldPosition);
				obstructedSkips++;
				continue;
			}
			if (SKIP_PROTECTED.equals(refusal)) {
				logistics.refund(d.cargo, worldPosition);
				if (d.stateToPlace != null) // a failed takedown is not a placed block
					protectedSkips++;
				continue;
			}
			if (refusal != null) {
				logistics.refund(d.cargo, worldPosition);
				// haltBuild refunds and clears the remaining deliveries, so the loop must stop
				// here rather than touch the iterator again.
				haltBuild(target, refusal);
				break;
			}
		}

		// Drones in flight draw power (not in creative).
		boolean powered = creativeBuild
				|| logistics.consumeDronePower(activeDeliveries.size());

		// Crafting planner; skipped in creative and during physics.
		if (!creativeBuild && phase != BuildPhase.PHYSICS && logistics.shouldRunPlanner(now))
			logistics.tickPlanner(level, now);

		// CLEAR done → BUILD; BUILD done and no drones in flight → PHYSICS.
		if (phase == BuildPhase.CLEAR && toClear != null && toClear.previousSetBit(cursor) < 0) {
			// Reached when no cell at or below the cursor is left to clear. The build phase then
			// starts from cell 0.
			phase = BuildPhase.BUILD;
			cursor = 0;
		}
		// BUILD turns into PHYSICS only after every in-flight drone has landed, so physics sees
		// all placed blocks.
		if (phase == BuildPhase.BUILD && toPlace != null && toPlace.nextSetBit(cursor) < 0
				&& activeDeliveries.isEmpty()) {
			phase = BuildPhase.PHYSICS;
			physicsCursor = 0;
		}
		if (phase == BuildPhase.PHYSICS) {
			if (activeDeliveries.isEmpty() && runPhysicsUpdates(level))
				finishBuild(level);
			return;
		}
		// With LAUNCH_INTERVAL 2, a launch attempt runs every second tick, so at most 10 drones
		// launch per second.
		if (++buildTimer < LAUNCH_INTERVAL)
			return;
		buildTimer = 0;
		if (!creativeBuild) {
			// Re-check the network before launching.
			StationStatus network = logistics.networkStatus();
			if (network != StationStatus.OK) {
				setStatus(network, null, 0);
				return;
			}
			if (!powered) {
				// Not enough power: the build waits and says why.
				setStatus(StationStatus.LOW_POWER, null, 0);
				return;
			}
		}

		if (phase == BuildPhase.CLEAR) {
			launchClear(level, now);
		} else if (phase == BuildPhase.BUILD) {
			launchBuild(level, now);
		}
	}

	/** Launches the next takedown of the clear phase, working from the highest
	    cell down, and passes over cells that no longer need clearing. */
	private void launchClear(ServerLevel level, long now) {
		BlueprintParser.Blueprint blueprint = buildBlueprint;
		BuildGeometry.Placement placement = buildPlacement;
		BitSet clear = toClear;
		if (blueprint == null || placement == null || clear == null)
			return;
		int skipped = 0;
		// One attempt passes over at most MAX_SKIPS_PER_LAUNCH cells, so a long run of
		// already-clear cells spreads over several ticks. Cells passed over still count as
		// launched, so progress reaches buildTotal.
		while (skipped < MAX_SKIPS_PER_LAUNCH) {
			int cell = clear.previousSetBit(cursor);
			if (cell < 0)
				break;
			// After cell 0 the cursor is -1. previousSetBit(-1) returns -1, which ends the clear
			// phase.
			cursor = cell - 1;
			BlockPos target = placement.world(blueprint, cell, worldPosition);
			if (!isInsideWorld(level, target)) {
				buildLaunched++;
				skipped++;
				continue;
			}
			if (!level.isLoaded(target)) {
				if (!waitForChunk(target, now)) {
					pauseBuild(notLoadedReason(target));
					return;
				}
				cursor = cell; // retry this cell once it is loaded
				break;
			}
			// A loaded cell ends any chunk wait.
			chunkWaitStart = NEVER;
			BlockState existing = level.getBlockState(target);
			short p = blueprint.cells()[cell];
			BlockState wanted = p < 0 || paletteNoTarget[p] || paletteForbidden[p] ? null : buildPalette[p];
			if (existing.isAir() || BuildGeometry.matches(existing, wanted)
					|| DroneSecurity.isProtectedBlock(level, target, existing)) {
				buildLaunched++; // already cleared or protected; count but keep scanning
				skipped++;
				continue;
			}
			// A takedown carries no cargo. The client is shown the block being removed.
			launchDrone(level, now, cell, target, null, -1, null, null, List.of(), true, existing);
			return;
		}
		if (skipped > 0) {
			// Counters moved without a launch; tell clients.
			statusDirty = true;
			setChanged();
		}
	}

	/**
	 * Launches the next block of the build phase: cells already correct (or
	 * protected) are passed over, otherwise the materials are taken from the
	 * network and a drone is launched carrying them.
	 */
	private void launchBuild(ServerLevel level, long now) {
		BlueprintParser.Blueprint blueprint = buildBlueprint;
		BuildGeometry.Placement placement = buildPlacement;
		BitSet place = toPlace;
		if (blueprint == null || placement == null || place == null)
			return;
		short[] cells = blueprint.cells();
		int passed = 0;
		try
		{
			while (passed < MAX_SKIPS_PER_LAUNCH) {
				int cell = place.nextSetBit(cursor);
				if (cell < 0)
					break;
				short p = cells[cell];
				BlockState wanted = buildPalette[p];
				// A two-block model is placed whole from its anchor cell (see matchingPartner).
				int partner = BuildGeometry.matchingPartner(blueprint, cell, blueprint.palette()[p]);
				// The partner half's wanted state comes from its own palette entry, already
				// rotated.
				BlockState partnerWanted = partner >= 0 ? buildPalette[cells[partner]] : null;
				BlockPos target = placement.world(blueprint, cell, worldPosition);
				BlockPos partnerTarget = partner >= 0 ? placement.world(blueprint, partner, worldPosition) : null;
				// A cell or its partner outside the world halts the build instead of being
				// skipped.
				if (!isInsideWorld(level, target) || partnerTarget != null && !isInsideWorld(level, partnerTarget)) {
					haltBuild(target, REFUSED_OUTSIDE);
					break;
				}
				if (!level.isLoaded(target) || partnerTarget != null && !level.isLoaded(partnerTarget)) {
					// Waiting leaves the cursor on this cell, so the next attempt retries it.
					if (waitForChunk(target, now))
						break;
					pauseBuild(notLoadedReason(target));
					break;
				}
				chunkWaitStart = NEVER;
				List<GenericStack> cost = buildCosts[p] != null ? buildCosts[p] : List.of();
				BlockState existing = level.getBlockState(target);
				BlockState partnerExisting = partnerTarget != null ? level.getBlockState(partnerTarget) : null;
				boolean right = BuildGeometry.matches(existing, wanted);
				boolean partnerRight = partnerExisting == null || BuildGeometry.matches(partnerExisting, partnerWanted);
				// && binds tighter than ||, so the pair is blocked when either half is wrong and
				// protected.
				boolean blocked = !right && DroneSecurity.isProtectedBlock(level, target, existing)
						|| !partnerRight && DroneSecurity.isProtectedBlock(level, partnerTarget, partnerExisting);
				if (right && partnerRight || blocked) {
					// Already correct or protected: count the cell as done without a drone.
					cursor = cell + 1;
					// Cells passed over still report their cost to the ledger and count as
					// launched, so the totals line up at the end.
					logistics.onLaunched(cost);
					buildLaunched++;
					if (blocked)
						protectedSkips++;
					passed++;
					continue;
				}
				List<GenericStack> cargo = List.of();
				// Creative builds take nothing from the network.
				if (!creativeBuild) {
					StationLogistics.SupplyResult supply = logistics.trySupply(cost);
					if (!supply.ok()) {
						// A material the player chose to skip: pass the cell and count it.
						if (supply.key() != null && logistics.isSkipped(supply.key())) {
							// The cell is counted in skippedBlocks for the completion notice.
							cursor = cell + 1;
							logistics.onSkippedTask(cost);
							skippedBlocks++;
							buildLaunched++;
							passed++;
							continue;
						}
						// Wait at this cell and show what is missing.
						setStatus(supply.status(), supply.key(), supply.amount());
						// The cursor stays on this cell, so the next attempt asks for the same
						// materials again.
						return;
					}
					cargo = cost;
				}
				cursor = cell + 1;
				logistics.onLaunched(cost);
				launchDrone(level, now, cell, target, wanted, partnerTarget != null ? partner : -1,
						partnerTarget, partnerWanted, cargo, false, wanted);
				return; // one drone per launch attempt
			}
		}
		finally
		{
			// Runs on every exit path, including the early return while waiting for materials.
			if (passed > 0) {
				materialsCache = null; // counters changed
				statusDirty = true;
				setChanged();
			}
		}
	}

	/**
	 * Launches one drone: records the delivery and tells nearby clients about
	 * the launch, the progress and the next block.
	 */
	private void launchDrone(ServerLevel level, long now, int cell, BlockPos target,
			@Nullable BlockState stateToPlace, int companionCell,
			@Nullable BlockPos companionPos, @Nullable BlockState companionState,
			List<GenericStack> cargo, boolean destruction, BlockState visualCargo) {
		// A launch means the build is moving, so any waiting status is cleared.
		setStatus(StationStatus.OK, null, 0);
		double dx = target.getX() - worldPosition.getX();
		double dy = target.getY() - worldPosition.getY();
		double dz = target.getZ() - worldPosition.getZ();
		// One-way flight time is the straight-line distance divided by DRONE_SPEED, rounded up and
		// never below one tick. Example: a target 8 blocks away takes ceil(8 / 0.8) = 10 ticks, so
		// the delivery lands at now + 10.
		int travelTicks = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / DRONE_SPEED));
		activeDeliveries.add(new ActiveDelivery(cell, target, stateToPlace,
				companionCell, companionPos, companionState, cargo, now + travelTicks));
		buildLaunched++;
		setChanged();

		// Work out the next block to show on clients.
		int nextStateId = -1;
		boolean nextIsDestruction = false;
		BlueprintParser.Blueprint blueprint = buildBlueprint;
		if (blueprint != null && buildPlacement != null) {
			if (phase == BuildPhase.CLEAR && toClear != null) {
				int next = toClear.previousSetBit(cursor);
				if (next >= 0) {
					BlockPos nextPos = buildPlacement.world(blueprint, next, worldPosition);
					if (level.isLoaded(nextPos)) {
						nextStateId = Block.getId(level.getBlockState(nextPos));
						nextIsDestruction = true;
					}
				}
			}
			if (nextStateId < 0 && toPlace != null) {
				// During CLEAR the build phase has not started, so the next placement is looked up
				// from cell 0.
				int next = toPlace.nextSetBit(phase == BuildPhase.CLEAR ? 0 : cursor);
				if (next >= 0)
					nextStateId = Block.getId(buildPalette[blueprint.cells()[next]]);
			}
		}

		// Sent to every player within DRONE_SYNC_RADIUS (160) blocks of the station's centre. No
		// player is excluded.
		PacketDistributor.sendToPlayersNear(level, null,
				worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
				DRONE_SYNC_RADIUS,
				new DroneLaunchPacket(worldPosition, target,
						Block.getId(visualCargo), now, travelTicks, destruction,
						buildLaunched, buildTotal, nextStateId, nextIsDestruction));
	}

	/**
	 * Material lines for the UI. While building, totals, remaining need and
	 * skipped counts come from the build's ledger; otherwise from the bill for
	 * the whole schematic. Lines are sorted by remaining amount, then total,
	 * both descending; the result is cached briefly.
	 */
	public List<MaterialsPacket.Entry> getMaterialsSnapshot() {
		long now = level == null ? 0L : level.getGameTime();
		// A snapshot is reused for MATERIALS_CACHE_TICKS (10) ticks. With no level, the time reads
		// 0.
		if (materialsCache != null && materialsCacheTick != NEVER && now - materialsCacheTick < MATERIALS_CACHE_TICKS)
			return materialsCache;
		KeyCounter totals;
		KeyCounter remaining;
		KeyCounter skipped;
		// During the survey the ledger is not filled yet, so the whole-schematic bill is shown.
		if (!isBuilding || phase == BuildPhase.SURVEY) {
			totals = previewBill();
			remaining = totals;
			skipped = new KeyCounter();
		} else {
			totals = logistics.getBuildTotals();
			remaining = logistics.getRemainingNeed();
			skipped = logistics.getSkippedCounts();
		}
		// Network counts and craftability are read only from an active grid. Without one they read
		// 0 and false.
		IGrid grid = mainNode.isActive() ? mainNode.getGrid() : null;
		KeyCounter network = grid == null ? null : grid.getStorageService().getCachedInventory();
		ICraftingService crafting = grid == null ? null : grid.getCraftingService();
		List<MaterialsPacket.Entry> out = new ArrayList<>(Math.min(totals.size(), MaterialsPacket.MAX_ENTRIES));
		for (Object2LongMap.Entry<AEKey> e : totals) {
			AEKey key = e.getKey();
			long total = e.getLongValue();
			long remainAmount = remaining.get(key);
			out.add(new MaterialsPacket.Entry(
					key, total, remainAmount,
					network == null ? 0 : network.get(key),
					crafting != null && crafting.isCraftable(key),
					logistics.isCrafting(key), skipped.get(key), isBuilding && logistics.isSkipped(key)));
		}
		// Most remaining first, then largest total.
		out.sort(Comparator.<MaterialsPacket.Entry>comparingLong(MaterialsPacket.Entry::remaining)
				.reversed()
				.thenComparing(Comparator.<MaterialsPacket.Entry>comparingLong(MaterialsPacket.Entry::total)
						.reversed()));
		// Capped after sorting, so the 512 lines with the most remaining are kept.
		if (out.size() > MaterialsPacket.MAX_ENTRIES) {
			out = new ArrayList<>(out.subList(0, MaterialsPacket.MAX_ENTRIES));
		}
		materialsCache = out;
		materialsCacheTick = now;
		return out;
	}

	/** Material bill for the whole schematic, cached per parsed blueprint. */
	private KeyCounter previewBill() {
		BlueprintParser.Blueprint bp = getBlueprint();
		if (bp == null)
			return new KeyCounter();
		// Identity check: a re-parse produces a new blueprint object, and that rebuilds the bill.
		if (previewBill != null && previewBillFor == bp)
			return previewBill;
		KeyCounter bill = new KeyCounter();
		BlockState[] palette = bp.palette();
		int[] counts = bp.paletteCounts();
		for (int p = 0; p < palette.length; p++) {
			BlockState state = palette[p];
			// Secondary halves are left out so a two-block model is billed once. Unused,
			// never-built and forbidden entries cost nothing.
			if (counts[p] == 0 || MaterialCost.isSkipped(state) || DroneSecurity.isForbiddenInBlueprint(state)
					|| BuildGeometry.isSecondaryHalf(state))
				continue;
			List<GenericStack> cost = MaterialCost.of(state);
			if (cost == null)
				continue;
			// Each cost is multiplied by the palette entry's cell count: 1 item per block across
			// 3000 cells bills 3000.
			for (GenericStack s : cost)
				bill.add(s.what(), s.amount() * counts[p]);
		}
		previewBill = bill;
		previewBillFor = bp;
		return bill;
	}

	// ===== WorldlyContainer =====
	// The station exposes no item slots; materials go through the ME network.
	private static final int[] NO_SLOTS = new int[0];

	@Override
	public int[] getSlotsForFace(final Direction side) {
		return NO_SLOTS;
	}
	@Override
	public boolean canPlaceItemThroughFace(final int index, final ItemStack itemStack, final @Nullable Direction direction) {
		return false;
	}
	@Override
	public boolean canTakeItemThroughFace(final int index, final ItemStack stack, final Direction direction) {
		return false;
	}
	@Override
	public boolean canPlaceItem(int slot, final ItemStack stack) {
		return false;
	}

	@Override
	public int getContainerSize() {
		return 0;
	}
	@Override
	public boolean isEmpty() {
		return true;
	}
	@Override
	public ItemStack getItem(int index) {
		return ItemStack.EMPTY;
	}
	@Override
	public ItemStack removeItem(int index, int count) {
		return ItemStack.EMPTY;
	}
	@Override
	public ItemStack removeItemNoUpdate(int index) {
		return ItemStack.EMPTY;
	}
	@Override
	public void setItem(int index, ItemStack stack) {
	}
	@Override
	public boolean stillValid(final Player player) {
		return false;
	}
	@Override
	public void clearContent() {
	}
}
