// Stand-in for AE2's key of what an ME network stores: an item or a fluid, without an amount.
package appeng.api.stacks;

import com.mojang.serialization.Codec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class AEKey {
	/** A key as {type: "item"|"fluid", id: "namespace:path"}; decoding throws on an unknown key. */
	public static final Codec<AEKey> CODEC = new Codec<>() {
		@Override
		public Tag encodeTag(AEKey key) {
			CompoundTag tag = new CompoundTag();
			tag.putString("type", key.type());
			tag.putString("id", key.id());
			return tag;
		}

		@Override
		public AEKey decodeTag(Tag tag) {
			if (!(tag instanceof CompoundTag compound))
				throw new IllegalArgumentException("Not a key: " + tag);
			String type = compound.getString("type").orElse("");
			String id = compound.getString("id").orElse("");
			AEKey key = byId(type, id);
			if (key == null)
				throw new IllegalArgumentException("Unknown " + type + " key: " + id);
			return key;
		}
	};

	private static final String[] SUFFIXES = {"k", "M", "G", "T", "P", "E"};

	AEKey() {
	}

	/** "item" or "fluid". */
	abstract String type();

	/** Registry id of the item or fluid. */
	abstract String id();

	@Nullable
	private static AEKey byId(String type, String id) {
		return switch (type) {
			case "item" -> AEItemKey.byId(id);
			case "fluid" -> AEFluidKey.byId(id);
			default -> null;
		};
	}

	public static void writeKey(FriendlyByteBuf buf, AEKey key) {
		buf.writeUtf(key.type());
		buf.writeUtf(key.id());
	}

	/** The key written by {@link #writeKey}, or null when this side doesn't know it. */
	@Nullable
	public static AEKey readKey(FriendlyByteBuf buf) {
		String type = buf.readUtf();
		return byId(type, buf.readUtf());
	}

	public abstract Component getDisplayName();

	/** An item stack to show the key with. */
	public abstract ItemStack wrapForDisplayOrFilter();

	/** Adds what {@code amount} of this key drops as when there is nowhere to store it. */
	public abstract void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos);

	/** Amount that makes one displayed unit (and costs 1 AE to move): 1 for items, 1000 mB for fluids. */
	public long getAmountPerUnit() {
		return 1;
	}

	/** Shown after an amount: empty for items, "B" (buckets) for fluids. */
	String unitSymbol() {
		return "";
	}

	/** FULL: the whole amount (1234, 1.5B); SLOT: at most about four characters (1.2k, 12k, 3.4M). */
	public String formatAmount(long amount, AmountFormat format) {
		if (amount < 0)
			return "-" + formatAmount(-amount, format);
		BigDecimal units = BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(getAmountPerUnit()));
		if (format == AmountFormat.FULL || units.compareTo(BigDecimal.valueOf(1000)) < 0) {
			if (format == AmountFormat.SLOT)
				units = units.setScale(2, RoundingMode.DOWN);
			return plain(units) + unitSymbol();
		}
		int suffix = -1;
		while (units.compareTo(BigDecimal.valueOf(1000)) >= 0 && suffix < SUFFIXES.length - 1) {
			units = units.divide(BigDecimal.valueOf(1000));
			suffix++;
		}
		units = units.setScale(units.compareTo(BigDecimal.TEN) < 0 ? 1 : 0, RoundingMode.DOWN);
		return plain(units) + SUFFIXES[suffix] + unitSymbol();
	}

	private static String plain(BigDecimal value) {
		return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
	}

	@Override
	public String toString() {
		return id();
	}
}
