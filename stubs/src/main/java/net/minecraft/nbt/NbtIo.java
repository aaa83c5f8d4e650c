// Stand-in for Minecraft's NBT file reader and writer: gzip-compressed, big-endian named tags.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
	private NbtIo() {
	}

	public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
		try (InputStream in = Files.newInputStream(path)) {
			return readCompressed(in, accounter);
		}
	}

	public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
		byte type = data.readByte();
		if (type != Tag.TAG_COMPOUND)
			throw new IOException("Root tag must be a named compound tag");
		data.readUTF();
		return (CompoundTag) readPayload(data, type, accounter, 0);
	}

	private static Tag readPayload(DataInput in, byte type, NbtAccounter accounter, int depth) throws IOException {
		// The limit is fixed and exceeding it throws IOException here, where Minecraft's accounter
		// tracks depth and throws NbtAccounterException.
		if (depth > 512)
			throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
		switch (type) {
			case Tag.TAG_BYTE: accounter.accountBytes(9); return new ByteTag(in.readByte());
			case Tag.TAG_SHORT: accounter.accountBytes(10); return new ShortTag(in.readShort());
			case Tag.TAG_INT: accounter.accountBytes(12); return new IntTag(in.readInt());
			case Tag.TAG_LONG: accounter.accountBytes(16); return new LongTag(in.readLong());
			case Tag.TAG_FLOAT: accounter.accountBytes(12); return new FloatTag(in.readFloat());
			case Tag.TAG_DOUBLE: accounter.accountBytes(16); return new DoubleTag(in.readDouble());
			case Tag.TAG_STRING: {
				String s = in.readUTF();
				accounter.accountBytes(36 + 2L * s.length());
				return new StringTag(s);
			}
			case Tag.TAG_BYTE_ARRAY: {
				int n = length(in, accounter, 1);
				byte[] v = new byte[n];
				in.readFully(v);
				return new ByteArrayTag(v);
			}
			case Tag.TAG_INT_ARRAY: {
				int n = length(in, accounter, 4);
				int[] v = new int[n];
				for (int i = 0; i < n; i++) v[i] = in.readInt();
				return new IntArrayTag(v);
			}
			case Tag.TAG_LONG_ARRAY: {
				int n = length(in, accounter, 8);
				long[] v = new long[n];
				for (int i = 0; i < n; i++) v[i] = in.readLong();
				return new LongArrayTag(v);
			}
			case Tag.TAG_LIST: {
				byte element = in.readByte();
				int n = length(in, accounter, 4);
				ListTag list = new ListTag();
				for (int i = 0; i < n; i++)
					list.add(readPayload(in, element, accounter, depth + 1));
				return list;
			}
			case Tag.TAG_COMPOUND: {
				accounter.accountBytes(48);
				CompoundTag compound = new CompoundTag();
				byte child;
				while ((child = in.readByte()) != Tag.TAG_END) {
					String name = in.readUTF();
					accounter.accountBytes(28 + 2L * name.length());
					compound.put(name, readPayload(in, child, accounter, depth + 1));
				}
				return compound;
			}
			default: throw new IOException("Invalid tag id: " + type);
		}
	}

	private static int length(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException {
		int n = in.readInt();
		if (n < 0)
			throw new IOException("Negative array length " + n);
		accounter.accountBytes(24 + (long) elementBytes * n);
		return n;
	}

}
