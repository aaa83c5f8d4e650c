// Stand-in for NeoForge's client-side payload sender.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
	private ClientPacketDistributor() {
	}

	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
		// Uses Connection.current(); NeoForge reads the Minecraft client's connection.
		Connection connection = Connection.current();
		if (connection == null)
			throw new IllegalStateException("Not connected to a server");
		connection.sendToServer(payload);
		for (CustomPacketPayload p : more)
			connection.sendToServer(p);
	}
}
