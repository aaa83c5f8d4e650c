// Stand-in for NeoForge's item handler over a sided inventory: the slots one face exposes.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;

import org.jetbrains.annotations.Nullable;

public final class WorldlyContainerWrapper {
	private final WorldlyContainer container;
	@Nullable private final Direction side;

	public WorldlyContainerWrapper(WorldlyContainer container, @Nullable Direction side) {
		this.container = container;
		this.side = side;
	}

	/** How many slots the face exposes. */
	public int size() {
		return side == null ? container.getContainerSize() : container.getSlotsForFace(side).length;
	}
}
