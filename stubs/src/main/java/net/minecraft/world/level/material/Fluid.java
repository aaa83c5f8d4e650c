// Stand-in for Minecraft's fluid type.
package net.minecraft.world.level.material;

public class Fluid {
	private final String name;

	public Fluid(String name) {
		this.name = name;
	}

	public FluidState defaultFluidState() {
		return new FluidState(this, false);
	}

	/** The fluid's id, e.g. minecraft:water. */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
