// Stand-in for Minecraft's end-of-compound NBT marker.
package net.minecraft.nbt;

public enum EndTag implements Tag {
	INSTANCE;

	@Override
	public byte getId() { return TAG_END; }

	@Override
	public Tag copy() { return this; }
}
