// Stand-in for Minecraft's save reader over a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class TagValueInput implements ValueInput {
	private final CompoundTag tag;

	/**
	 * Minecraft builds this through create with a problem reporter and a registry lookup; here the
	 * tag is wrapped directly and problems go unreported.
	 */
	public TagValueInput(CompoundTag tag) {
		this.tag = tag;
	}

	@Override
	public <T> Optional<T> read(String key, Codec<T> codec) { return tag.read(key, codec); }

	@Override
	public Optional<Integer> getInt(String key) { return tag.getInt(key); }

	@Override
	public int getIntOr(String key, int fallback) { return tag.getInt(key).orElse(fallback); }

	@Override
	public long getLongOr(String key, long fallback) { return tag.getLong(key).orElse(fallback); }

	@Override
	public boolean getBooleanOr(String key, boolean fallback) { return tag.getBoolean(key).orElse(fallback); }

	@Override
	public Optional<String> getString(String key) { return tag.getString(key); }

	@Override
	public String getStringOr(String key, String fallback) { return tag.getString(key).orElse(fallback); }

	@Override
	public Optional<ValueInput> child(String key) {
		return tag.getCompound(key).map(TagValueInput::new);
	}

	@Override
	public ValueInput childOrEmpty(String key) {
		return new TagValueInput(tag.getCompound(key).orElse(new CompoundTag()));
	}

	@Override
	public Optional<ValueInputList> childrenList(String key) {
		return tag.getList(key).map(list -> {
			List<ValueInput> children = new ArrayList<>();
			for (Tag entry : list)
				if (entry instanceof CompoundTag compound)
					children.add(new TagValueInput(compound));
			return new ValueInputList() {
				@Override
				public Iterator<ValueInput> iterator() {
					return children.iterator();
				}
			};
		});
	}
}
