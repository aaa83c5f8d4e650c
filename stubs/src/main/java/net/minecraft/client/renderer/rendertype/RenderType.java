// Stand-in for Minecraft's render type: how geometry is drawn, named, with its texture if any.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public record RenderType(String name, @Nullable Identifier texture) {
}
