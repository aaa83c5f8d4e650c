// Stand-in for Minecraft's render type factory: the types the mod draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private static final RenderType LINES = new RenderType("lines", null);
	private static final RenderType LINES_TRANSLUCENT = new RenderType("lines_translucent", null);

	private RenderTypes() {
	}

	public static RenderType entityCutout(Identifier texture) {
		return new RenderType("entity_cutout", texture);
	}

	public static RenderType lines() {
		return LINES;
	}

	public static RenderType linesTranslucent() {
		return LINES_TRANSLUCENT;
	}
}
