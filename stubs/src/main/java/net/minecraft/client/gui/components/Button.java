// Stand-in for Minecraft's GUI button: keeps its message, bounds, tooltip and press action.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Button extends AbstractWidget {
	protected static final CreateNarration DEFAULT_NARRATION = message -> message;

	private final OnPress onPress;
	private Component message;
	@Nullable private Tooltip tooltip;

	/**
	 * The narration argument is dropped here, whereas Minecraft's Button keeps it to build the
	 * narration text.
	 */
	protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
		super(x, y, width, height);
		this.message = message;
		this.onPress = onPress;
	}

	public static Builder builder(Component message, OnPress onPress) {
		return new Builder(message, onPress);
	}

	public Component getMessage() {
		return message;
	}

	public void setMessage(Component message) {
		this.message = message;
	}

	public void setTooltip(@Nullable Tooltip tooltip) {
		this.tooltip = tooltip;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		extractContents(graphics, mouseX, mouseY, partialTick);
		if (tooltip != null && isHoveredOrFocused())
			graphics.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip.message(), mouseX, mouseY);
	}

	/** Draws the message centred, white when active and grey when not. */
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Only the message is drawn; Minecraft's button also draws its background sprite, which
		// this stub does not.
		Font font = Minecraft.getInstance().font;
		graphics.centeredText(font, message, x + width / 2, y + (height - font.lineHeight) / 2 + 1,
				active ? 0xFFFFFFFF : 0xFFA0A0A0);
	}

	/** A left click inside the button presses it, if it is active. */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// No click sound is played here, unlike Minecraft's widgets, which play one when a press
		// is taken.
		if (!active || event.button() != 0 || !isMouseOver(event.x(), event.y()))
			return false;
		onPress.onPress(this);
		return true;
	}

	@FunctionalInterface
	public interface OnPress {
		void onPress(Button button);
	}

	/** Turns the message into what a screen reader says. */
	@FunctionalInterface
	public interface CreateNarration {
		Component createNarrationMessage(Component message);
	}

	public static class Builder {
		private final Component message;
		private final OnPress onPress;
		private int x;
		private int y;
		private int width = 150;
		private int height = 20;
		@Nullable private Tooltip tooltip;

		private Builder(Component message, OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public Builder pos(int x, int y) {
			this.x = x;
			this.y = y;
			return this;
		}

		public Builder size(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder tooltip(@Nullable Tooltip tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public Button build() {
			Button button = new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
			button.setTooltip(tooltip);
			return button;
		}
	}
}
