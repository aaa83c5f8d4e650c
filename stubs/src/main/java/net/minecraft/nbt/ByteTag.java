// Stand-in for Minecraft's byte NBT tag.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
	@Override
	public byte getId() { return TAG_BYTE; }

	@Override
	public Number box() { return value; }
}
