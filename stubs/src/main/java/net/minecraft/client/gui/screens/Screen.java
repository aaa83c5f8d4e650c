// Stand-in for Minecraft's GUI screen: title, size, widgets drawn in order and clicks sent to the widget under the pointer.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class Screen {
	protected final Component title;
	@Nullable protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private final List<AbstractWidget> widgets = new ArrayList<>();

	protected Screen(Component title) {
		this.title = title;
	}

	public void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		widgets.clear();
		init();
	}

	protected void init() {
	}

	protected void rebuildWidgets() {
		widgets.clear();
		init();
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		widgets.add(widget);
		return widget;
	}

	public void tick() {
	}

	public void onClose() {
		if (minecraft != null)
			minecraft.setScreen(null);
	}

	public void removed() {
	}

	public boolean isPauseScreen() {
		return true;
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		for (AbstractWidget widget : widgets)
			widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/** The first widget that takes the click wins; a press may rebuild the widgets, so a copy is walked. */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (AbstractWidget widget : List.copyOf(widgets))
			if (widget.mouseClicked(event, doubleClick))
				return true;
		return false;
	}

	/** Host/test helper: draws one frame with the pointer at (mouseX, mouseY) and returns what was drawn. */
	public GuiGraphicsExtractor render(int mouseX, int mouseY) {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		extractRenderState(graphics, mouseX, mouseY, 0f);
		return graphics;
	}

	/** Host/test helper: a single left click at (x, y); true when a widget took it. */
	public boolean click(double x, double y) {
		return mouseClicked(new MouseButtonEvent(x, y, 0), false);
	}

	/** Host/test helper: the button whose message is {@code label}, else the first whose message contains it, else null. */
	@Nullable
	public Button findButton(String label) {
		Button partial = null;
		for (AbstractWidget widget : widgets) {
			if (widget instanceof Button button) {
				String message = button.getMessage().getString();
				if (message.equals(label))
					return button;
				if (partial == null && message.contains(label))
					partial = button;
			}
		}
		return partial;
	}
}
