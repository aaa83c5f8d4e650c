/*
 * Decides on the server whether a player may operate a drone station and whether a drone may
 * change a block, and holds the size, distance and rate limits as constants; it keeps no state of
 * its own. authorize runs canUseStation, then requires a station block entity, a live
 * StationSessions session and StationAccess permission, returning null at the first failure. Drone
 * work runs as a FakePlayer made by builderFor, and mayBreak and mayAttemptPlace combine
 * isInsideWorld and isUnbreakable, with mayBreak also firing the break event. isProtectedBlock and
 * isForbiddenInBlueprint sort out blocks that should not be touched or copied.
 */
package net.mcreator.appliedautomata.security;

import appeng.api.AECapabilities;
import appeng.api.networking.IInWorldGridNodeHost;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.mcreator.appliedautomata.block.DroneStationBlock;
import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side protection limits for drones and blueprints.
 */
public final class DroneSecurity {

	public static final int MAX_BLUEPRINT_BYTES = 2_097_152;
	public static final long MAX_BLUEPRINT_NBT_BYTES = 67_108_864L;
	public static final int MAX_BLUEPRINT_DIMENSION = 256;
	/**
	 * The product is 256 * 256 * 128 = 8,388,608 blocks, so a blueprint at the maximum dimension
	 * on all three axes exceeds this volume.
	 */
	public static final long MAX_BLUEPRINT_VOLUME = 256L * 256L * 128L;
	public static final int MAX_PALETTE_SIZE = 16384;
	public static final int UPLOAD_CHUNK_BYTES = 30_000;
	public static final int DOWNLOAD_CHUNK_BYTES = 256 * 1024;
	public static final int UPLOAD_TIMEOUT_TICKS = 600;
	public static final int UPLOAD_COOLDOWN_BYTES_PER_TICK = 8192;

	public static final int MAX_OFFSET_HORIZONTAL = 64;
	public static final int MAX_OFFSET_VERTICAL = 64;
	public static final double MAX_INTERACT_DISTANCE = 64.0;
	public static final double MAX_WAND_DISTANCE = 128.0;
	public static final int UPLOAD_COOLDOWN_TICKS = 20;

	private DroneSecurity() {
	}

	/**
	 * Each axis is limited on its own, so (100, -70, 5) becomes (64, -64, 5).
	 */
	public static BlockPos clampOffset(BlockPos offset) {
		return new BlockPos(
				clamp(offset.getX(), MAX_OFFSET_HORIZONTAL),
				clamp(offset.getY(), MAX_OFFSET_VERTICAL),
				clamp(offset.getZ(), MAX_OFFSET_HORIZONTAL));
	}

	private static int clamp(int value, int max) {
		return Math.max(-max, Math.min(max, value));
	}

	/**
	 * The loaded check comes first, so the later checks never look at an unloaded position.
	 */
	public static boolean canUseStation(ServerPlayer player, BlockPos stationPos) {
		Level level = player.level();
		if (!level.isLoaded(stationPos)) {
			return false;
		}
		if (player.isSpectator() || !player.getAbilities().mayBuild) {
			return false;
		}
		// Distance is measured to the block centre and compared squared, against 64 * 64 = 4096,
		// which avoids a square root.
		if (player.distanceToSqr(stationPos.getX() + 0.5, stationPos.getY() + 0.5, stationPos.getZ() + 0.5)
				> MAX_INTERACT_DISTANCE * MAX_INTERACT_DISTANCE) {
			return false;
		}
		return level.mayInteract(player, stationPos);
	}

	@Nullable
	public static DroneStationBlockEntity authorize(ServerPlayer player, BlockPos stationPos) {
		return authorize(player, stationPos, false);
	}

	@Nullable
	public static DroneStationBlockEntity authorize(ServerPlayer player, BlockPos stationPos, boolean quiet) {
		if (!canUseStation(player, stationPos)) {
			return null;
		}
		if (!(player.level().getBlockEntity(stationPos) instanceof DroneStationBlockEntity station)) {
			return null;
		}
		if (!StationSessions.has(player, stationPos)) {
			if (!quiet) {
				player.sendSystemMessage(
						Component.literal("You can't use this Drone Station here.").withStyle(ChatFormatting.RED));
			}
			return null;
		}
		if (!StationAccess.canUse(player, station)) {
			if (!quiet) {
				player.sendSystemMessage(Component.literal(
						"This Drone Station belongs to " + station.getStationOwnerName()
								+ " (" + station.getAccessMode().displayName().toLowerCase() + ").")
						.withStyle(ChatFormatting.RED));
			}
			return null;
		}
		return station;
	}

	public static FakePlayer builderFor(ServerLevel level, UUID ownerId, String ownerName) {
		// A null or empty owner name falls back to "[Drone]". A longer name is cut to its first 16
		// characters, so a 20-character name keeps 16.
		String name = ownerName == null || ownerName.isEmpty() ? "[Drone]" : ownerName;
		if (name.length() > 16) {
			name = name.substring(0, 16);
		}
		return FakePlayerFactory.get(level, new GameProfile(ownerId, name));
	}

	public static boolean mayBreak(ServerLevel level, FakePlayer builder, BlockPos pos, BlockState state) {
		if (!isInsideWorld(level, pos) || isUnbreakable(level, pos, state)) {
			return false;
		}
		// Firing the break event as a survival player lets other protection listeners cancel the
		// drone's break as they would a real player's.
		BlockEvent.BreakEvent event = CommonHooks.fireBlockBreak(level, GameType.SURVIVAL, builder, pos, state);
		return !event.isCanceled();
	}

	/**
	 * Whether the drone builder may attempt a block change here.
	 */
	public static boolean mayAttemptPlace(ServerLevel level, FakePlayer builder, BlockPos pos) {
		if (!isInsideWorld(level, pos)) {
			return false;
		}
		if (builder.blockActionRestricted(level, pos, GameType.SURVIVAL)) {
			return false;
		}
		BlockState existing = level.getBlockState(pos);
		// Air or a replaceable block always passes. Any other block passes unless it is
		// unbreakable.
		return existing.isAir() || existing.canBeReplaced() || !isUnbreakable(level, pos, existing);
	}

	public static boolean isInsideWorld(ServerLevel level, BlockPos pos) {
		return level.isInsideBuildHeight(pos.getY())
				&& level.getWorldBorder().isWithinBounds(pos)
				&& level.isLoaded(pos);
	}

	public static boolean isUnbreakable(Level level, BlockPos pos, BlockState state) {
		// A negative destroy speed marks a block that cannot be mined, and game-master blocks
		// count as unbreakable whatever their hardness.
		return state.getDestroySpeed(level, pos) < 0f || state.getBlock() instanceof GameMasterBlock;
	}

	public static boolean isNetworkBlock(Level level, BlockPos pos, BlockState state) {
		if (!state.hasBlockEntity()) {
			return false;
		}
		BlockEntity blockEntity = level.getBlockEntity(pos);
		// A grid node host is either the block entity itself or exposed as a capability.
		if (blockEntity instanceof IInWorldGridNodeHost) {
			return true;
		}
		// A failure from a capability provider is treated as "not a network block" instead of
		// propagating to the caller.
		try {
			return level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, state, blockEntity, null) != null;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	public static boolean isProtectedBlock(Level level, BlockPos pos, BlockState state) {
		// Air is never protected, and the check returns before any block entity or capability
		// lookup.
		return !state.isAir()
				&& (isUnbreakable(level, pos, state) || isNetworkBlock(level, pos, state));
	}

	public static boolean isForbiddenInBlueprint(BlockState state) {
		Block block = state.getBlock();
		if (block instanceof GameMasterBlock) {
			return true;
		}
		// This uses the block's default destroy time, because no level or position is available
		// here to ask the state.
		if (block.defaultDestroyTime() < 0f) {
			return true;
		}
		// Stations themselves and spawners are also kept out of blueprints.
		if (block instanceof DroneStationBlock) {
			return true;
		}
		return block == Blocks.SPAWNER || block == Blocks.TRIAL_SPAWNER;
	}
}
