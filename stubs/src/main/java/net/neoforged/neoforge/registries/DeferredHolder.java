// Stand-in for NeoForge's handle to a value that a DeferredRegister registers later.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
	private final Identifier id;
	@Nullable private T value;

	protected DeferredHolder(Identifier id) {
		this.id = id;
	}

	public Identifier getId() {
		return id;
	}

	/**
	 * Only DeferredRegister's fill sets this; NeoForge's holder looks its value up in the registry
	 * by key instead.
	 */
	void bind(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		if (value == null)
			throw new NullPointerException("Trying to access unbound value: " + id);
		return value;
	}
}
