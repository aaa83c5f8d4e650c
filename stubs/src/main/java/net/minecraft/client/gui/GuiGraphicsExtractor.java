// Stand-in for Minecraft's GUI draw collector: records the text, fills, outlines, item icons and tooltip of one frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class GuiGraphicsExtractor {
	/** Text as drawn: x is the left edge (after centring for the centred calls), colour as a player sees it. */
	public record Text(String text, int x, int y, int color) {
	}

	public record Fill(int x1, int y1, int x2, int y2, int color) {
	}

	public record Outline(int x, int y, int width, int height, int color) {
	}

	public record Item(ItemStack stack, int x, int y) {
	}

	public record HoverText(String text, Component component, int x, int y) {
	}

	public final List<Text> texts = new ArrayList<>();
	public final List<Fill> fills = new ArrayList<>();
	public final List<Outline> outlines = new ArrayList<>();
	public final List<Item> items = new ArrayList<>();
	/** The tooltip asked for during this frame (shown on the next one), or null. */
	@Nullable public HoverText tooltip;

	public void text(Font font, String text, int x, int y, int color) {
		texts.add(new Text(text, x, y, color));
	}

	public void centeredText(Font font, String text, int x, int y, int color) {
		texts.add(new Text(text, x - font.width(text) / 2, y, color));
	}

	/** A component's own colour replaces the given one; the given alpha is kept. */
	public void centeredText(Font font, Component text, int x, int y, int color) {
		Integer own = text.getStyle().color();
		centeredText(font, text.getString(), x, y, own == null ? color : (color & 0xFF000000) | own);
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
		fills.add(new Fill(x1, y1, x2, y2, color));
	}

	public void outline(int x, int y, int width, int height, int color) {
		outlines.add(new Outline(x, y, width, height, color));
	}

	public void item(ItemStack stack, int x, int y) {
		items.add(new Item(stack, x, y));
	}

	public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
		tooltip = new HoverText(text.getString(), text, mouseX, mouseY);
	}

	/** Test helper: the first text drawn that contains {@code part}, or null. */
	@Nullable
	public Text findText(String part) {
		for (Text text : texts)
			if (text.text().contains(part))
				return text;
		return null;
	}
}
