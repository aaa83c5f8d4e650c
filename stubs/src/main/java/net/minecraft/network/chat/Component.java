// Stand-in for Minecraft's chat text: literal or translated text with a style and appended parts.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
	static MutableComponent literal(String text) {
		return new MutableComponent(text, null);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(null, key);
	}

	static MutableComponent empty() {
		return literal("");
	}

	/** The whole text, appended parts included, without styles. */
	String getString();

	Style getStyle();

	List<Component> getSiblings();

	MutableComponent copy();

	default FormattedCharSequence getVisualOrderText() {
		return new FormattedCharSequence(this);
	}
}
