// Stand-in for NeoForge's server-side payload sender.
package net.neoforged.neoforge.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
	private PacketDistributor() {
	}

	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
		Connection connection = player.connection;
		if (connection == null)
			return;
		connection.sendToClient(payload);
		for (CustomPacketPayload p : more)
			connection.sendToClient(p);
	}

	/** Sends to every player in the level within {@code radius} of the point, except {@code excluded}. */
	public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z, double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
		for (ServerPlayer player : level.players())
			if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius)
				sendToPlayer(player, payload, more);
	}
}
