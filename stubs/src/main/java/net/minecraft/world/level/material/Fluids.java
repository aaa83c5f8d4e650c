// Stand-in for Minecraft's fluids.
package net.minecraft.world.level.material;

public final class Fluids {
	public static final Fluid EMPTY = new Fluid("minecraft:empty");
	/**
	 * Flowing water keeps this same type here, unlike Minecraft's separate FLOWING_WATER.
	 */
	public static final FlowingFluid WATER = new FlowingFluid("minecraft:water");

	private Fluids() {
	}
}
