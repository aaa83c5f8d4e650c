// Stand-in for Minecraft's block model display context: a token passed to the model resolver.
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
	private BlockDisplayContext() {
	}

	public static BlockDisplayContext create() {
		return new BlockDisplayContext();
	}
}
