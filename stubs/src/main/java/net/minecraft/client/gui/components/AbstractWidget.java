// Stand-in for Minecraft's GUI widget base: bounds, hover state, drawing and clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

public abstract class AbstractWidget {
	protected int x;
	protected int y;
	protected int width;
	protected int height;
	public boolean active = true;
	/** Whether the pointer was over the widget in the last drawn frame. */
	private boolean hovered;

	protected AbstractWidget(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public void setX(int x) {
		this.x = x;
	}

	/** There is no keyboard focus here, so this is the hover state of the last frame. */
	public boolean isHoveredOrFocused() {
		return hovered;
	}

	public boolean isMouseOver(double mouseX, double mouseY) {
		return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		hovered = isMouseOver(mouseX, mouseY);
		extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
	}

	protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

	/** True when the widget took the click. */
	public abstract boolean mouseClicked(MouseButtonEvent event, boolean doubleClick);
}
