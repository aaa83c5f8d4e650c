// Stand-in for Minecraft's fluid in a block: its type and whether it is a source.
package net.minecraft.world.level.material;

public record FluidState(Fluid type, boolean source) {
	public Fluid getType() {
		return type;
	}

	public boolean isSource() {
		return source;
	}

	public boolean isEmpty() {
		return type == Fluids.EMPTY;
	}
}
