// Stand-in for Minecraft's compound NBT tag: named tags, with typed getters that answer Optional.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class CompoundTag implements Tag {
	private final Map<String, Tag> tags = new HashMap<>();

	@Nullable
	public Tag put(String key, Tag tag) {
		return tags.put(key, tag);
	}

	@Nullable
	public Tag get(String key) {
		return tags.get(key);
	}

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	public Set<String> keySet() {
		return tags.keySet();
	}

	public void remove(String key) {
		tags.remove(key);
	}

	public int size() {
		return tags.size();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	public void putInt(String key, int value) { put(key, new IntTag(value)); }
	public void putLong(String key, long value) { put(key, new LongTag(value)); }
	public void putByte(String key, byte value) { put(key, new ByteTag(value)); }
	public void putBoolean(String key, boolean value) { put(key, new ByteTag((byte) (value ? 1 : 0))); }
	public void putString(String key, String value) { put(key, new StringTag(value)); }

	private Optional<Number> number(String key) {
		return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
	}

	public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
	public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
	public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }

	public Optional<String> getString(String key) {
		return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
	}

	public Optional<CompoundTag> getCompound(String key) {
		return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
	}

	public Optional<ListTag> getList(String key) {
		return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
	}

	public Optional<long[]> getLongArray(String key) {
		return tags.get(key) instanceof LongArrayTag l ? Optional.of(l.getAsLongArray()) : Optional.empty();
	}

	public <T> void store(String key, Codec<T> codec, T value) {
		put(key, codec.encodeTag(value));
	}

	/**
	 * The ops argument is ignored here, unlike Minecraft, which encodes with the given ops.
	 */
	public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
		store(key, codec, value);
	}

	/** Empty when the key is missing or its data does not decode. */
	public <T> Optional<T> read(String key, Codec<T> codec) {
		Tag tag = tags.get(key);
		if (tag == null)
			return Optional.empty();
		try {
			return Optional.ofNullable(codec.decodeTag(tag));
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	@Override
	public byte getId() { return TAG_COMPOUND; }

	@Override
	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		tags.forEach((k, v) -> copy.put(k, v.copy()));
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompoundTag other && tags.equals(other.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	/**
	 * Gives Java map text, not Minecraft's SNBT form.
	 */
	@Override
	public String toString() {
		return tags.toString();
	}
}
