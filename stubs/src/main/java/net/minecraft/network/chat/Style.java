// Stand-in for Minecraft's text style: a colour and the bold flag.
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

public record Style(@Nullable Integer color, boolean bold) {
	public static final Style EMPTY = new Style(null, false);
}
