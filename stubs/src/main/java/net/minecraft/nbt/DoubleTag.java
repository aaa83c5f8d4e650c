// Stand-in for Minecraft's double NBT tag.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
	@Override
	public byte getId() { return TAG_DOUBLE; }

	@Override
	public Number box() { return value; }
}
