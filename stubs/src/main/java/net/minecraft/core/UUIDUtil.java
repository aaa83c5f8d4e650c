// Stand-in for Minecraft's UUID codec: a UUID as four ints.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;

public final class UUIDUtil {
	public static final Codec<UUID> CODEC = new Codec<>() {
		@Override
		public Tag encodeTag(UUID id) {
			long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
			return new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
		}

		@Override
		public UUID decodeTag(Tag tag) {
			// A tag that is not four ints throws here, unlike Minecraft, whose codec returns an
			// error result.
			if (!(tag instanceof IntArrayTag ints) || ints.getAsIntArray().length != 4)
				throw new IllegalArgumentException("Not a UUID: " + tag);
			int[] v = ints.getAsIntArray();
			return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
		}
	};

	private UUIDUtil() {
	}
}
