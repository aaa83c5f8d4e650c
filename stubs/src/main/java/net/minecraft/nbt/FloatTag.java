// Stand-in for Minecraft's float NBT tag.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
	@Override
	public byte getId() { return TAG_FLOAT; }

	@Override
	public Number box() { return value; }
}
