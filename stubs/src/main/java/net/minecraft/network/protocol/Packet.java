// Stand-in for Minecraft's packet, handled by a listener of its side.
package net.minecraft.network.protocol;

public interface Packet<T> {
	void handle(T listener);
}
