// Stand-in for Minecraft's scrolling list with one selected row: rows of itemHeight from the top, centred, clicks go to the row under the pointer.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
	private static final int SELECTED_OUTLINE = 0xFFFFFFFF;

	private final int itemHeight;
	private final List<E> entries = new ArrayList<>();
	@Nullable private E selected;
	private double scrollAmount;

	public ObjectSelectionList(Minecraft minecraft, int width, int height, int top, int itemHeight) {
		super(0, top, width, height);
		this.itemHeight = itemHeight;
	}

	protected void addEntry(E entry) {
		((Entry<E>) entry).list = this;
		entries.add(entry);
	}

	public void replaceEntries(Collection<E> newEntries) {
		entries.clear();
		for (E entry : newEntries)
			addEntry(entry);
		if (selected != null && !entries.contains(selected))
			selected = null;
		setScrollAmount(scrollAmount);
	}

	public List<E> children() {
		return Collections.unmodifiableList(entries);
	}

	public void setSelected(@Nullable E entry) {
		selected = entry;
	}

	public double scrollAmount() {
		return scrollAmount;
	}

	/** Clamped between the top and the point where the last row touches the bottom. */
	public void setScrollAmount(double amount) {
		double max = Math.max(0, entries.size() * itemHeight - height);
		scrollAmount = Math.max(0, Math.min(max, amount));
	}

	/**
	 * Minecraft's list returns a fixed 220 here rather than the full widget width, so rows there
	 * are narrower than the list.
	 */
	public int getRowWidth() {
		return width;
	}

	private int rowLeft() {
		return x + width / 2 - getRowWidth() / 2;
	}

	private int rowTop(int index) {
		return y + index * itemHeight - (int) scrollAmount;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		boolean overList = isMouseOver(mouseX, mouseY);
		for (int i = 0; i < entries.size(); i++) {
			int top = rowTop(i);
			if (top + itemHeight <= y || top >= y + height)
				continue;
			E entry = entries.get(i);
			boolean hovered = overList && mouseX >= rowLeft() && mouseX < rowLeft() + getRowWidth()
					&& mouseY >= top && mouseY < top + itemHeight;
			// No scrollbar is drawn in this stub, unlike Minecraft's list once its rows overflow
			// the height.
			if (entry == selected)
				graphics.outline(rowLeft(), top, getRowWidth(), itemHeight, SELECTED_OUTLINE);
			entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
		}
	}

	/** Sends the click to the row under the pointer. */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Minecraft's list also takes clicks on its scrollbar; this stub only routes clicks to the
		// row under the pointer.
		if (!isMouseOver(event.x(), event.y()) || event.x() < rowLeft() || event.x() >= rowLeft() + getRowWidth())
			return false;
		int index = (int) Math.floor((event.y() - y + (int) scrollAmount) / itemHeight);
		if (index < 0 || index >= entries.size())
			return false;
		return entries.get(index).mouseClicked(event, doubleClick);
	}

	/** One row. Its content area is the whole row it currently sits in. */
	public abstract static class Entry<E extends Entry<E>> {
		private ObjectSelectionList<E> list;

		public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

		public abstract Component getNarration();

		/** Selects this row. */
		@SuppressWarnings("unchecked")
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			list.setSelected((E) this);
			return true;
		}

		public int getContentX() {
			return list.rowLeft();
		}

		public int getContentY() {
			return list.rowTop(list.entries.indexOf(this));
		}

		public int getContentWidth() {
			return list.getRowWidth();
		}

		public int getContentHeight() {
			return list.itemHeight;
		}

		public int getContentRight() {
			return getContentX() + getContentWidth();
		}

		public int getContentYMiddle() {
			return getContentY() + getContentHeight() / 2;
		}
	}
}
