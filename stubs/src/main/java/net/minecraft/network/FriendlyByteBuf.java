// Stand-in for Minecraft's packet buffer over netty's ByteBuf: positions, VarInts, VarLongs, byte arrays and strings with read limits.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
	protected final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public ByteBuf unwrap() {
		return source;
	}

	public void writeBlockPos(BlockPos pos) { source.writeLong(pos.asLong()); }
	public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

	public void writeInt(int v) { source.writeInt(v); }
	public int readInt() { return source.readInt(); }
	public void writeLong(long v) { source.writeLong(v); }
	public long readLong() { return source.readLong(); }
	public void writeBoolean(boolean v) { source.writeBoolean(v); }
	public boolean readBoolean() { return source.readBoolean(); }
	public void writeByte(int v) { source.writeByte(v); }
	public byte readByte() { return source.readByte(); }

	public void writeVarInt(int value) {
		while ((value & ~0x7F) != 0) {
			source.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		source.writeByte(value);
	}

	public int readVarInt() {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte b = source.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return value;
		}
		throw new IllegalArgumentException("VarInt too big");
	}

	public void writeVarLong(long value) {
		while ((value & ~0x7FL) != 0) {
			source.writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		source.writeByte((int) value);
	}

	public long readVarLong() {
		long value = 0;
		for (int shift = 0; shift < 70; shift += 7) {
			byte b = source.readByte();
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return value;
		}
		throw new IllegalArgumentException("VarLong too big");
	}

	public void writeByteArray(byte[] bytes) {
		writeVarInt(bytes.length);
		source.writeBytes(bytes);
	}

	public byte[] readByteArray(int maxLength) {
		int length = readVarInt();
		// A length over the limit throws IllegalArgumentException here, in readUtf and in
		// writeUtf. Minecraft throws netty's DecoderException when reading and EncoderException
		// when writing.
		if (length < 0 || length > maxLength)
			throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
		byte[] bytes = new byte[length];
		source.readBytes(bytes);
		return bytes;
	}

	public void writeUtf(String text, int maxLength) {
		if (text.length() > maxLength)
			throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
		writeByteArray(text.getBytes(StandardCharsets.UTF_8));
	}

	public void writeUtf(String text) {
		writeUtf(text, 32767);
	}

	public String readUtf(int maxLength) {
		String text = new String(readByteArray(maxLength * 3), StandardCharsets.UTF_8);
		if (text.length() > maxLength)
			throw new IllegalArgumentException("The received string is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
		return text;
	}

	public String readUtf() {
		return readUtf(32767);
	}

	public int readableBytes() {
		return source.readableBytes();
	}
}
