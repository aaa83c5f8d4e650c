// Stand-in for AE2's item key; two keys are equal when they name the same item.
package appeng.api.stacks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
	private final Item item;

	private AEItemKey(Item item) {
		this.item = item;
	}

	/** The key of an item, or null for air. */
	@Nullable
	public static AEItemKey of(ItemLike item) {
		Item it = item.asItem();
		return it == Items.AIR ? null : new AEItemKey(it);
	}

	/** The key of a stack's item, or null for an empty stack. */
	@Nullable
	public static AEItemKey of(ItemStack stack) {
		return stack.isEmpty() ? null : new AEItemKey(stack.getItem());
	}

	/** The key of a registered item id, or null. */
	@Nullable
	static AEItemKey byId(String id) {
		Identifier key = Identifier.tryParse(id);
		Item it = key == null ? null : BuiltInRegistries.ITEM.get(key).map(Holder::value).orElse(null);
		return it == null ? null : of(it);
	}

	@Override
	String type() {
		return "item";
	}

	@Override
	String id() {
		Identifier key = BuiltInRegistries.ITEM.getKey(item);
		if (key == null)
			throw new IllegalStateException("Unregistered item " + item);
		return key.toString();
	}

	@Override
	public Component getDisplayName() {
		return item.getName();
	}

	@Override
	public ItemStack wrapForDisplayOrFilter() {
		return new ItemStack(item);
	}

	/** Splits the amount into stacks of the item's max stack size. */
	@Override
	public void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos) {
		int max = Math.max(1, item.getMaxStackSize());
		while (amount > 0) {
			int count = (int) Math.min(amount, max);
			drops.add(new ItemStack(item, count));
			amount -= count;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AEItemKey other && other.item == item;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(item);
	}
}
