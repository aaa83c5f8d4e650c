// Stand-in for Minecraft's player: profile, abilities, hands, permissions and the chat lines sent to it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final GameProfile profile;
	private final Abilities abilities = new Abilities();
	private ItemStack mainHand = ItemStack.EMPTY;
	private ItemStack offHand = ItemStack.EMPTY;
	/** The operator level this player was given beyond the operator list. */
	public int permissionLevel;
	/** Every system message the player was sent, oldest first. */
	public final List<Component> messages = new ArrayList<>();

	protected Player(Level level, GameProfile profile) {
		super(level);
		this.profile = profile;
		setUUID(profile.id());
	}

	public GameProfile getGameProfile() {
		return profile;
	}

	public NameAndId nameAndId() {
		return new NameAndId(profile.id(), profile.name());
	}

	public Abilities getAbilities() {
		return abilities;
	}

	public abstract boolean isSpectator();

	public abstract boolean isCreative();

	public PermissionSet permissions() {
		return new PermissionSet(permissionLevel);
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		if (hand == InteractionHand.MAIN_HAND)
			mainHand = stack;
		else
			offHand = stack;
	}

	public void sendSystemMessage(Component message) {
		messages.add(message);
	}

	/** The last message sent, as plain text, or "" when none was. */
	public String lastMessage() {
		return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
	}

	/** True when any message sent so far contains {@code text}. */
	public boolean wasTold(String text) {
		return messages.stream().anyMatch(m -> m.getString().contains(text));
	}

	public boolean blockActionRestricted(Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.GameType mode) {
		return mode.isBlockPlacingRestricted();
	}
}
