// Stand-in for Minecraft's connection between one client and the server: payloads cross as bytes, each side handles them on its own tick.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class Connection {
	@Nullable private static Connection current;

	public final ServerPlayer player;
	public final LocalPlayer localPlayer;
	public final ClientLevel clientLevel;
	private final ArrayDeque<Runnable> toServer = new ArrayDeque<>();
	private final ArrayDeque<Runnable> toClient = new ArrayDeque<>();
	private final ArrayDeque<Runnable> serverWork = new ArrayDeque<>();
	private final ArrayDeque<Runnable> clientWork = new ArrayDeque<>();
	/** Payloads that failed to decode and were dropped. */
	public int droppedPayloads;
	/** The id of every payload sent each way, oldest first, for a run to read. */
	public final java.util.List<String> sentToClient = new java.util.ArrayList<>();
	public final java.util.List<String> sentToServer = new java.util.ArrayList<>();

	public Connection(ServerPlayer player, LocalPlayer localPlayer, ClientLevel clientLevel) {
		this.player = player;
		this.localPlayer = localPlayer;
		this.clientLevel = clientLevel;
	}

	/** The connection whose client side is running now (the local client). */
	@Nullable
	public static Connection current() {
		return current;
	}

	/** Makes this connection's client the one Minecraft.getInstance() shows. */
	public void makeCurrent() {
		current = this;
		Minecraft.getInstance().player = localPlayer;
		Minecraft.getInstance().level = clientLevel;
	}

	public static void clearCurrent() {
		current = null;
		Minecraft.getInstance().player = null;
		Minecraft.getInstance().level = null;
		Minecraft.getInstance().screen = null;
	}

	public void sendToClient(CustomPacketPayload payload) {
		Identifier id = payload.type().id();
		byte[] bytes = encode(payload, PayloadRegistrar.Direction.TO_CLIENT);
		sentToClient.add(id.toString());
		toClient.add(() -> receive(id, bytes, false));
	}

	public void sendToServer(CustomPacketPayload payload) {
		Identifier id = payload.type().id();
		byte[] bytes = encode(payload, PayloadRegistrar.Direction.TO_SERVER);
		sentToServer.add(id.toString());
		toServer.add(() -> receive(id, bytes, true));
	}

	/** A vanilla packet for the client (block changes, block entity data), applied on the client's tick. */
	public void sendClientPacket(Runnable packet) {
		toClient.add(packet);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static byte[] encode(CustomPacketPayload payload, PayloadRegistrar.Direction direction) {
		PayloadRegistrar.Registration<?> registration = PayloadRegistrar.REGISTERED.get(payload.type().id());
		if (registration == null || registration.direction() != direction)
			throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go " + direction);
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
		((StreamCodec) registration.codec()).encode(buf, payload);
		ByteBuf raw = buf.unwrap();
		byte[] bytes = new byte[raw.readableBytes()];
		raw.readBytes(bytes);
		return bytes;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void receive(Identifier id, byte[] bytes, boolean serverSide) {
		PayloadRegistrar.Registration registration = PayloadRegistrar.REGISTERED.get(id);
		CustomPacketPayload payload;
		try {
			payload = (CustomPacketPayload) registration.codec().decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
		} catch (RuntimeException e) {
			droppedPayloads++;
			return;
		}
		registration.handler().handle(payload, context(serverSide));
	}

	private IPayloadContext context(boolean serverSide) {
		return new IPayloadContext() {
			@Override
			public Player player() {
				return serverSide ? player : localPlayer;
			}

			@Override
			public CompletableFuture<Void> enqueueWork(Runnable task) {
				CompletableFuture<Void> done = new CompletableFuture<>();
				(serverSide ? serverWork : clientWork).add(() -> {
					task.run();
					done.complete(null);
				});
				return done;
			}

			@Override
			public void reply(CustomPacketPayload payload) {
				if (serverSide)
					sendToClient(payload);
				else
					sendToServer(payload);
			}
		};
	}

	/** The server's part of a tick: handle what the client sent, then the work the handlers queued. */
	public void processServerSide() {
		drain(toServer);
		drain(serverWork);
	}

	/** The client's part of a tick: handle what the server sent, then the queued work. */
	public void processClientSide() {
		makeCurrent();
		drain(toClient);
		drain(clientWork);
	}

	private static void drain(ArrayDeque<Runnable> queue) {
		int n = queue.size();
		for (int i = 0; i < n && !queue.isEmpty(); i++)
			queue.poll().run();
	}
}
