// Stand-in for a Minecraft registry: ids to values, filled by the game and by DeferredRegisters.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
	private final ResourceKey<Registry<T>> key;
	private final Runnable bootstrap;
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> ids = new java.util.IdentityHashMap<>();

	public Registry(ResourceKey<Registry<T>> key, Runnable bootstrap) {
		this.key = key;
		this.bootstrap = bootstrap;
	}

	public ResourceKey<Registry<T>> key() {
		return key;
	}

	/**
	 * Unlike Minecraft's registries, this one is never frozen, so registering still works after
	 * bootstrap.
	 */
	public <V extends T> V register(Identifier id, V value) {
		if (byId.putIfAbsent(id, value) != null)
			throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
		ids.put(value, id);
		return value;
	}

	public Optional<Holder.Reference<T>> get(Identifier id) {
		bootstrap.run();
		T value = byId.get(id);
		return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(value));
	}

	public Identifier getKey(T value) {
		bootstrap.run();
		return ids.get(value);
	}

	public Map<Identifier, T> entries() {
		bootstrap.run();
		return java.util.Collections.unmodifiableMap(byId);
	}
}
