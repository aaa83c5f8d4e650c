// Stand-in for Minecraft's mouse click: pointer position and button (0 = left).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
