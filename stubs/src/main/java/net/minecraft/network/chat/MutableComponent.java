// Stand-in for Minecraft's editable chat text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jetbrains.annotations.Nullable;

public class MutableComponent implements Component {
	@Nullable private final String text;
	@Nullable private final String key;
	private Style style = Style.EMPTY;
	private final List<Component> siblings = new ArrayList<>();

	MutableComponent(@Nullable String text, @Nullable String key) {
		this.text = text;
		this.key = key;
	}

	/** This part's own text, without the appended parts. */
	public String ownText() {
		return text != null ? text : Language.get(key);
	}

	@Override
	public String getString() {
		StringBuilder out = new StringBuilder(ownText());
		for (Component sibling : siblings)
			out.append(sibling.getString());
		return out.toString();
	}

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public List<Component> getSiblings() {
		return siblings;
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(text, key);
		copy.style = style;
		copy.siblings.addAll(siblings);
		return copy;
	}

	public MutableComponent append(Component part) {
		siblings.add(part);
		return this;
	}

	public MutableComponent append(String part) {
		return append(Component.literal(part));
	}

	/**
	 * Only colours and bold take effect, and other formats such as italic, underline or reset are
	 * ignored. Minecraft applies each of them.
	 */
	public MutableComponent withStyle(ChatFormatting... formats) {
		for (ChatFormatting format : formats) {
			if (format.isColor())
				style = new Style(format.getColor(), style.bold());
			else if (format == ChatFormatting.BOLD)
				style = new Style(style.color(), true);
		}
		return this;
	}

	public MutableComponent withColor(int color) {
		style = new Style(color & 0xFFFFFF, style.bold());
		return this;
	}

	@Override
	public String toString() {
		return getString();
	}
}
