// Stand-in for Minecraft's list NBT tag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Unlike Minecraft's ListTag, which is a List of tags, this is only Iterable and has no set or
 * remove.
 */
public final class ListTag implements Tag, Iterable<Tag> {
	private final List<Tag> items = new ArrayList<>();

	public boolean add(Tag tag) {
		return items.add(tag);
	}

	public Tag get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public Optional<CompoundTag> getCompound(int index) {
		return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
	}

	@Override
	public Iterator<Tag> iterator() {
		return items.iterator();
	}

	@Override
	public byte getId() { return TAG_LIST; }

	@Override
	public ListTag copy() {
		ListTag copy = new ListTag();
		for (Tag tag : items)
			copy.add(tag.copy());
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ListTag other && items.equals(other.items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
