// Stand-in for Minecraft's save writer into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class TagValueOutput implements ValueOutput {
	private final CompoundTag tag;

	private TagValueOutput(CompoundTag tag) {
		this.tag = tag;
	}

	/**
	 * Minecraft's createWithContext takes a problem reporter and a registry lookup; this one takes
	 * none.
	 */
	public static TagValueOutput createWithContext() {
		return new TagValueOutput(new CompoundTag());
	}

	public CompoundTag buildResult() {
		return tag;
	}

	@Override
	public <T> void store(String key, Codec<T> codec, T value) {
		tag.store(key, codec, value);
	}

	@Override
	public void putInt(String key, int value) { tag.putInt(key, value); }

	@Override
	public void putLong(String key, long value) { tag.putLong(key, value); }

	@Override
	public void putString(String key, String value) { tag.putString(key, value); }

	@Override
	public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

	@Override
	public void discard(String key) { tag.remove(key); }

	@Override
	public ValueOutput child(String key) {
		CompoundTag child = new CompoundTag();
		tag.put(key, child);
		return new TagValueOutput(child);
	}

	@Override
	public ValueOutputList childrenList(String key) {
		ListTag list = new ListTag();
		tag.put(key, list);
		return () -> {
			CompoundTag child = new CompoundTag();
			list.add(child);
			return new TagValueOutput(child);
		};
	}
}
