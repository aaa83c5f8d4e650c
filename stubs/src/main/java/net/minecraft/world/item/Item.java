// Stand-in for Minecraft's item: properties, use on a block, use in the air, and tooltip lines.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item implements net.minecraft.world.level.ItemLike {
	@Override
	public Item asItem() {
		return this;
	}

	private final Properties properties;

	public Item(Properties properties) {
		this.properties = properties;
	}

	public int getMaxStackSize() {
		return properties.maxStackSize;
	}

	public InteractionResult useOn(UseOnContext context) {
		return InteractionResult.PASS;
	}

	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
	}

	public Component getName() {
		net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
		return Component.translatable(id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath());
	}

	@Override
	public String toString() {
		return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this));
	}

	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() {};
	}

	public static class Properties {
		int maxStackSize = 64;
		/**
		 * Rarity and fire resistance are stored but never read in this stub, while the real item
		 * turns them into stack components.
		 */
		Rarity rarity = Rarity.COMMON;
		boolean fireResistant;

		public Properties stacksTo(int size) {
			maxStackSize = size;
			return this;
		}

		public Properties rarity(Rarity rarity) {
			this.rarity = rarity;
			return this;
		}

		public Properties fireResistant() {
			fireResistant = true;
			return this;
		}
	}
}
