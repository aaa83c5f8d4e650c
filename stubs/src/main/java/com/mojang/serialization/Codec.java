// Stand-in for DataFixerUpper's Codec: turns a value into NBT and back; decoding throws on bad data.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Encodes straight to and from NBT tags, unlike DataFixerUpper's Codec, which works through any
 * DynamicOps and returns DataResult values.
 */
public interface Codec<A> {
	Tag encodeTag(A value);

	A decodeTag(Tag tag);

	Codec<ByteBuffer> BYTE_BUFFER = new Codec<>() {
		@Override
		public Tag encodeTag(ByteBuffer value) {
			byte[] bytes = new byte[value.remaining()];
			value.duplicate().get(bytes);
			return new ByteArrayTag(bytes);
		}

		@Override
		public ByteBuffer decodeTag(Tag tag) {
			if (!(tag instanceof ByteArrayTag bytes))
				throw new IllegalArgumentException("Not a byte array: " + tag);
			return ByteBuffer.wrap(bytes.getAsByteArray().clone());
		}
	};

	default Codec<List<A>> listOf() {
		Codec<A> element = this;
		return new Codec<>() {
			@Override
			public Tag encodeTag(List<A> values) {
				ListTag list = new ListTag();
				for (A value : values)
					list.add(element.encodeTag(value));
				return list;
			}

			@Override
			public List<A> decodeTag(Tag tag) {
				if (!(tag instanceof ListTag list))
					throw new IllegalArgumentException("Not a list: " + tag);
				List<A> out = new ArrayList<>(list.size());
				for (Tag entry : list)
					out.add(element.decodeTag(entry));
				return out;
			}
		};
	}
}
