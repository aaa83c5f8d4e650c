// Stand-in for Minecraft's model feature renderer; only its block-breaking overlay type is used.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
	private ModelFeatureRenderer() {
	}

	/** The cracks on a block being broken. The host never breaks blocks while drawing, so it always passes null. */
	public static final class CrumblingOverlay {
		private CrumblingOverlay() {
		}
	}
}
