// Stand-in for NeoForge's payload registrar: keeps each payload's type, codec, direction, version and handler.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registrations only go into the static REGISTERED map; no network channel is set up as NeoForge's
 * registrar does.
 */
public final class PayloadRegistrar {
	public enum Direction {
		TO_SERVER, TO_CLIENT
	}

	public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction, String version) {
	}

	/** Every payload registered, by id. */
	public static final Map<Identifier, Registration<?>> REGISTERED = new LinkedHashMap<>();

	private final String version;

	public PayloadRegistrar(String version) {
		this.version = version;
	}

	public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		return add(new Registration<>(type, codec, handler, Direction.TO_SERVER, version));
	}

	public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		return add(new Registration<>(type, codec, handler, Direction.TO_CLIENT, version));
	}

	private PayloadRegistrar add(Registration<?> registration) {
		if (REGISTERED.putIfAbsent(registration.type().id(), registration) != null)
			throw new IllegalStateException("Payload " + registration.type().id() + " registered twice");
		return this;
	}
}
