// Stand-in for Minecraft's level renderer: the packed light at a position.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
	/** Block light 15 and sky light 15, each shifted into its 16-bit half. */
	private static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

	private LevelRenderer() {
	}

	/** There is no lighting here: everywhere is full bright. */
	public static int getLightCoords(Level level, BlockPos pos) {
		return FULL_BRIGHT;
	}
}
