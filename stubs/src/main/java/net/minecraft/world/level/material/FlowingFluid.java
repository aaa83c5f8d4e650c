// Stand-in for Minecraft's fluid with source and flowing forms.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
	public FlowingFluid(String name) {
		super(name);
	}

	public FluidState getSource() {
		return new FluidState(this, true);
	}

	public FluidState getFlowing(int level) {
		return new FluidState(this, false);
	}
}
