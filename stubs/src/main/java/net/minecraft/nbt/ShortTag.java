// Stand-in for Minecraft's short NBT tag.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
	@Override
	public byte getId() { return TAG_SHORT; }

	@Override
	public Number box() { return value; }
}
