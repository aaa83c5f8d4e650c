// Stand-in for AE2's key with an amount.
package appeng.api.stacks;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
	/** A stack as {key: AEKey.CODEC, amount: long}. */
	public static final Codec<GenericStack> CODEC = new Codec<>() {
		@Override
		public Tag encodeTag(GenericStack stack) {
			CompoundTag tag = new CompoundTag();
			tag.put("key", AEKey.CODEC.encodeTag(stack.what()));
			tag.putLong("amount", stack.amount());
			return tag;
		}

		@Override
		public GenericStack decodeTag(Tag tag) {
			if (!(tag instanceof CompoundTag compound))
				throw new IllegalArgumentException("Not a stack: " + tag);
			long amount = compound.getLong("amount").orElseThrow(() -> new IllegalArgumentException("No amount: " + tag));
			return new GenericStack(AEKey.CODEC.decodeTag(compound.get("key")), amount);
		}
	};

	/** A list of stacks; entries that don't decode are left out. */
	public static final Codec<List<GenericStack>> FAULT_TOLERANT_LIST_CODEC = new Codec<>() {
		@Override
		public Tag encodeTag(List<GenericStack> stacks) {
			return CODEC.listOf().encodeTag(stacks);
		}

		@Override
		public List<GenericStack> decodeTag(Tag tag) {
			if (!(tag instanceof ListTag list))
				throw new IllegalArgumentException("Not a list: " + tag);
			List<GenericStack> out = new ArrayList<>(list.size());
			for (Tag entry : list) {
				try {
					out.add(CODEC.decodeTag(entry));
				} catch (RuntimeException ignored) {
					// a stack that doesn't decode (e.g. an unknown item) is dropped
				}
			}
			return out;
		}
	};

	public GenericStack {
		Objects.requireNonNull(what, "what");
	}

	/** The stack's item and count, or null for an empty stack. */
	@Nullable
	public static GenericStack fromItemStack(ItemStack stack) {
		AEItemKey key = AEItemKey.of(stack);
		return key == null ? null : new GenericStack(key, stack.getCount());
	}
}
