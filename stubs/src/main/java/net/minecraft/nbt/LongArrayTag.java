// Stand-in for Minecraft's long-array NBT tag.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Unlike Minecraft's tag, this has no list methods and no stream writing.
 */
public final class LongArrayTag implements Tag {
	private final long[] data;

	public LongArrayTag(long[] data) {
		this.data = data;
	}

	public long[] getAsLongArray() {
		return data;
	}

	@Override
	public byte getId() { return TAG_LONG_ARRAY; }

	@Override
	public Tag copy() { return new LongArrayTag(data.clone()); }

	@Override
	public boolean equals(Object o) {
		return o instanceof LongArrayTag other && Arrays.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
