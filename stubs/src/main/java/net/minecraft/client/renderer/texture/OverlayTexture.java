// Stand-in for Minecraft's overlay (hurt/white flash) texture coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	/** Packed overlay coordinates (u 0, v 10): no tint. */
	public static final int NO_OVERLAY = 10 << 16;

	private OverlayTexture() {
	}
}
