// Stand-in for Minecraft's BedPart block state values.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum BedPart implements StringRepresentable {
	HEAD, FOOT;

	@Override
	public String getSerializedName() {
		return name().toLowerCase();
	}
}
