// Stand-in for Minecraft's font: every character is 6 px wide and a line is 9 px tall.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;

public class Font {
	/** Advance of every character, space included. */
	private static final int CHAR_WIDTH = 6;

	public final int lineHeight = 9;

	public int width(String text) {
		return text.length() * CHAR_WIDTH;
	}

	public int width(FormattedCharSequence text) {
		return width(text.component().getString());
	}

	/** The longest start of {@code text} that fits in {@code maxWidth} pixels. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int end = 0;
		while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth)
			end++;
		return text.substring(0, end);
	}

	public enum DisplayMode {
		NORMAL
	}
}
