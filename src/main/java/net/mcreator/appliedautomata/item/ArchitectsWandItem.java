/*
 * Handles the handheld tool that links to one Drone Station and edits that station's blueprint
 * preview. Sneak-clicking a station stores its position in the stack's custom data and grants the
 * player a session. Later block clicks go through anchor-then-destination steps that shift the
 * preview offset, and clicks on air rotate the preview. Every edit path first resolves the linked
 * station from the tag and passes canControl. Each handler copies the tag, changes the copy and
 * writes it back to the stack.
 */
package net.mcreator.appliedautomata.item;

import java.util.function.Consumer;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.mcreator.appliedautomata.security.DroneSecurity;
import net.mcreator.appliedautomata.security.StationAccess;
import net.mcreator.appliedautomata.security.StationSessions;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ArchitectsWandItem extends Item {
	public ArchitectsWandItem(Item.Properties properties) {
		super(properties.rarity(Rarity.UNCOMMON).stacksTo(1).fireResistant());
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipAdder, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltipDisplay, tooltipAdder, flag);
		tooltipAdder.accept(Component.literal("Architect's Wand Controls:").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		tooltipAdder.accept(Component.literal(" Shift+Right-Click Station: ").withStyle(ChatFormatting.AQUA).append(Component.literal("Link Wand").withStyle(ChatFormatting.GRAY)));
		tooltipAdder.accept(Component.literal(" Right-Click Block 2x: ").withStyle(ChatFormatting.AQUA).append(Component.literal("Move Blueprint (Anchor → Dest)").withStyle(ChatFormatting.GRAY)));
		tooltipAdder.accept(Component.literal(" Right-Click Air: ").withStyle(ChatFormatting.AQUA).append(Component.literal("Rotate 90°").withStyle(ChatFormatting.GRAY)));
		tooltipAdder.accept(Component.literal(" Shift+Right-Click Block: ").withStyle(ChatFormatting.AQUA).append(Component.literal("Clear Anchor").withStyle(ChatFormatting.GRAY)));

		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		// copyTag returns a copy, so any change to tag here or in the handlers is lost unless it
		// is written back with stack.set.
		CompoundTag tag = data.copyTag();

		tooltipAdder.accept(Component.literal(" "));

		// The presence of LinkedX stands for the whole link, and a missing Y or Z reads as 0. The
		// anchor line is shown only while linked.
		if (tag.contains("LinkedX")) {
			int x = tag.getInt("LinkedX").orElse(0);
			int y = tag.getInt("LinkedY").orElse(0);
			int z = tag.getInt("LinkedZ").orElse(0);
			tooltipAdder.accept(Component.literal("Linked Station: [" + x + ", " + y + ", " + z + "]").withStyle(ChatFormatting.GREEN));

			if (tag.contains("AnchorX")) {
				int ax = tag.getInt("AnchorX").orElse(0);
				int ay = tag.getInt("AnchorY").orElse(0);
				int az = tag.getInt("AnchorZ").orElse(0);
				tooltipAdder.accept(Component.literal("Active Anchor: [" + ax + ", " + ay + ", " + az + "]").withStyle(ChatFormatting.YELLOW));
			}
		} else {
			tooltipAdder.accept(Component.literal("Not linked to any station.").withStyle(ChatFormatting.RED));
		}
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		// The client only acknowledges the use, and all tag and station changes happen on the
		// server.
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		Player player = context.getPlayer();
		ItemStack stack = context.getItemInHand();
		BlockPos clickedPos = context.getClickedPos();
		BlockEntity be = level.getBlockEntity(clickedPos);

		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		CompoundTag tag = data.copyTag();

		// Sneak-clicking any station always re-links, even if the wand is already linked
		// elsewhere, so this branch is checked before the linked-station actions.
		if (be instanceof DroneStationBlockEntity && player != null && player.isShiftKeyDown()) {
			if (!level.mayInteract(player, clickedPos)) {
				player.sendSystemMessage(Component.literal("You can't link to a station here.").withStyle(ChatFormatting.RED));
				return InteractionResult.FAIL;
			}
			if (player instanceof ServerPlayer serverPlayer)
				StationSessions.grant(serverPlayer, clickedPos);
			tag.putInt("LinkedX", clickedPos.getX());
			tag.putInt("LinkedY", clickedPos.getY());
			tag.putInt("LinkedZ", clickedPos.getZ());
			// An anchor belongs to the old link, so re-linking drops it so that the next click
			// starts a fresh move.
			tag.remove("AnchorX");
			tag.remove("AnchorY");
			tag.remove("AnchorZ");
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			player.sendSystemMessage(Component.literal("Wand linked to Drone Station."));
			return InteractionResult.SUCCESS;
		}

		if (tag.contains("LinkedX") && player != null) {
			BlockPos stationPos = new BlockPos(tag.getInt("LinkedX").orElse(0), tag.getInt("LinkedY").orElse(0), tag.getInt("LinkedZ").orElse(0));
			// If the station's chunk isn't loaded, the method returns PASS without looking up the
			// block entity.
			if (!level.isLoaded(stationPos))
				return InteractionResult.PASS;
			BlockEntity linkedBe = level.getBlockEntity(stationPos);
			if (linkedBe instanceof DroneStationBlockEntity station) {
				// canControl sends its own refusal message, so this branch only returns FAIL.
				if (!canControl(level, player, stationPos, station))
					return InteractionResult.FAIL;

				// Sneaking without an anchor matches neither this branch nor the next, so it falls
				// through to PASS.
				if (player.isShiftKeyDown() && tag.contains("AnchorX")) {
					tag.remove("AnchorX");
					tag.remove("AnchorY");
					tag.remove("AnchorZ");
					stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
					player.sendSystemMessage(Component.literal("Anchor cleared."));
					return InteractionResult.SUCCESS;
				}

				if (!player.isShiftKeyDown()) {
					if (tag.contains("AnchorX")) {
						int anchorX = tag.getInt("AnchorX").orElse(0);
						int anchorY = tag.getInt("AnchorY").orElse(0);
						int anchorZ = tag.getInt("AnchorZ").orElse(0);
						// The move is the difference between the destination and the anchor. For
						// example, anchor (10,64,10) and click (13,64,8) give dx=3, dy=0, dz=-2,
						// so an offset of (0,0,0) becomes a request of (3,0,-2).
						int dx = clickedPos.getX() - anchorX;
						int dy = clickedPos.getY() - anchorY;
						int dz = clickedPos.getZ() - anchorZ;
						// Compute the requested new offset, then let the
						// setter clamp it: the 64-block cap is enforced on
						// the BlockEntity, not here.
						BlockPos requested = station.getPreviewOffset().offset(dx, dy, dz);
						station.setPreviewOffset(requested);
						// The anchor is consumed by the move, so the next plain click sets a new
						// anchor instead of moving again.
						tag.remove("AnchorX");
						tag.remove("AnchorY");
						tag.remove("AnchorZ");
						stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
						player.sendSystemMessage(Component.literal("Blueprint shifted by [" + dx + ", " + dy + ", " + dz + "]"));
						player.sendSystemMessage(Component.literal("New Offset: " + station.getPreviewOffset().toShortString()));
						// If the stored offset differs from the request, the setter changed it,
						// and only then is the player warned.
						if (!station.getPreviewOffset().equals(requested))
							player.sendSystemMessage(Component.literal("Limited to 64 blocks from the station.").withStyle(ChatFormatting.YELLOW));
					} else {
						// On the first click only the clicked block is stored, and the station is
						// left untouched until a destination is clicked.
						tag.putInt("AnchorX", clickedPos.getX());
						tag.putInt("AnchorY", clickedPos.getY());
						tag.putInt("AnchorZ", clickedPos.getZ());
						stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
						player.sendSystemMessage(Component.literal("Anchor set at " + clickedPos.toShortString() + ". Click a destination block to move blueprint."));
					}
					return InteractionResult.SUCCESS;
				}
			}
		}
		return InteractionResult.PASS;
	}

	/**
	 * Shared authorization for every verb that can change station state.
	 *
	 * Control needs proximity, a wand session, and both world-level permission
	 * and station access via StationAccess. It is refused while the station is
	 * building or paused.
	 */
	private static boolean canControl(Level level, Player player, BlockPos stationPos, DroneStationBlockEntity station) {
		// Squared distance to the block centre is compared with the squared limit, which avoids a
		// square root. A player 5 blocks from the centre gives 25 against MAX_WAND_DISTANCE².
		if (player.distanceToSqr(stationPos.getX() + 0.5, stationPos.getY() + 0.5, stationPos.getZ() + 0.5)
				> DroneSecurity.MAX_WAND_DISTANCE * DroneSecurity.MAX_WAND_DISTANCE) {
			player.sendSystemMessage(Component.literal("Too far from the linked station.").withStyle(ChatFormatting.RED));
			return false;
		}
		// Checks run in order (distance, session, permission, building, paused), and only the
		// first failure is reported. Players that are not ServerPlayer skip the session and
		// station-access checks.
		if (player instanceof ServerPlayer serverPlayer && !StationSessions.has(serverPlayer, stationPos)) {
			player.sendSystemMessage(Component.literal("Sneak + right-click the station to re-link the wand.").withStyle(ChatFormatting.YELLOW));
			return false;
		}
		// mayInteract is checked at the station's position, not at the clicked block, so control
		// depends on where the station stands.
		if (!level.mayInteract(player, stationPos) || (player instanceof ServerPlayer serverPlayer && !StationAccess.canUse(serverPlayer, station))) {
			player.sendSystemMessage(Component.literal("You don't have permission to use that station.").withStyle(ChatFormatting.RED));
			return false;
		}
		// Both an active build and a paused one block edits, so the preview cannot move under a
		// build that is in progress.
		if (station.isBuilding) {
			player.sendSystemMessage(Component.literal("Can't move the blueprint while the station is building.").withStyle(ChatFormatting.RED));
			return false;
		}
		if (station.isPaused()) {
			player.sendSystemMessage(Component.literal("That build is paused. Resume it or cancel it before moving the blueprint.").withStyle(ChatFormatting.RED));
			return false;
		}
		return true;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (level.isClientSide())
			return InteractionResult.SUCCESS;

		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		CompoundTag tag = data.copyTag();

		// Clicking air needs only a link and no anchor, and it leaves any stored anchor in place.
		if (tag.contains("LinkedX")) {
			BlockPos stationPos = new BlockPos(tag.getInt("LinkedX").orElse(0), tag.getInt("LinkedY").orElse(0), tag.getInt("LinkedZ").orElse(0));
			if (!level.isLoaded(stationPos))
				return InteractionResult.PASS;
			BlockEntity linkedBe = level.getBlockEntity(stationPos);
			if (linkedBe instanceof DroneStationBlockEntity station) {
				if (!canControl(level, player, stationPos, station))
					return InteractionResult.FAIL;

				Rotation currentRot = station.getPreviewRotation();
				// Each use turns the preview 90° clockwise: NONE goes to CW90, then CW180, then
				// CCW90 (that is, 270° clockwise), then back to NONE after four uses. The switch
				// covers every Rotation constant, so it needs no default.
				Rotation nextRot = switch (currentRot) {
					case NONE -> Rotation.CLOCKWISE_90;
					case CLOCKWISE_90 -> Rotation.CLOCKWISE_180;
					case CLOCKWISE_180 -> Rotation.COUNTERCLOCKWISE_90;
					case COUNTERCLOCKWISE_90 -> Rotation.NONE;
				};
				station.setPreviewRotation(nextRot);
				player.sendSystemMessage(Component.literal("Blueprint Rotated: " + nextRot.name()));
				return InteractionResult.SUCCESS;
			}
		}
		return InteractionResult.PASS;
	}
}
