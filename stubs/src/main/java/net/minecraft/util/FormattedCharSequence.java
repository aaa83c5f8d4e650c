// Stand-in for Minecraft's laid-out text: here it keeps the component it came from.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public record FormattedCharSequence(Component component) {
}
