// Stand-in for Minecraft's inventory save helper: reads the "Items" list of slot-numbered stacks.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

public final class ContainerHelper {
	private ContainerHelper() {
	}

	public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
		input.childrenList("Items").ifPresent(list -> {
			for (ValueInput entry : list) {
				int slot = entry.getIntOr("Slot", -1) & 0xFF;
				// Reads id and count only; real stacks also load their components.
				ItemStack stack = ItemStack.byId(entry.getStringOr("id", ""), entry.getIntOr("count", 1));
				if (slot < items.size() && !stack.isEmpty())
					items.set(slot, stack);
			}
		});
	}
}
