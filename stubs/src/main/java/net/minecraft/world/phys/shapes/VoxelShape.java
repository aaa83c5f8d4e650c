// Stand-in for Minecraft's block shape: a union of boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
	private final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) {
		this.boxes = boxes;
	}

	public List<AABB> toAabbs() {
		return boxes;
	}

	public boolean isEmpty() {
		return boxes.isEmpty();
	}

	/** True when one of the boxes fills the whole block. */
	public boolean isFullBlock() {
		for (AABB b : boxes)
			if (b.minX() <= 0 && b.minY() <= 0 && b.minZ() <= 0 && b.maxX() >= 1 && b.maxY() >= 1 && b.maxZ() >= 1)
				return true;
		return false;
	}

	/** The twelve edges of every box. */
	public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
		for (AABB b : boxes) {
			double[] xs = {b.minX(), b.maxX()}, ys = {b.minY(), b.maxY()}, zs = {b.minZ(), b.maxZ()};
			for (double y : ys)
				for (double z : zs)
					consumer.consume(b.minX(), y, z, b.maxX(), y, z);
			for (double x : xs)
				for (double z : zs)
					consumer.consume(x, b.minY(), z, x, b.maxY(), z);
			for (double x : xs)
				for (double y : ys)
					consumer.consume(x, y, b.minZ(), x, y, b.maxZ());
		}
	}
}
