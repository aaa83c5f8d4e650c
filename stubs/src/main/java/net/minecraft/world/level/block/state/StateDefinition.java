// Stand-in for Minecraft's table of every state a block can take: one state per combination of property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class StateDefinition<O, S> {
	private final Map<String, Property<?>> properties;
	private final List<S> states = new ArrayList<>();
	private final Map<List<Comparable<?>>, S> byValues = new HashMap<>();

	@SuppressWarnings("unchecked")
	private StateDefinition(Block owner, Map<String, Property<?>> properties) {
		this.properties = properties;
		List<List<Comparable<?>>> combos = new ArrayList<>();
		combos.add(List.of());
		// Properties combine in insertion order, whereas Minecraft sorts them by name, so the
		// order of states and the state any() returns can differ.
		for (Property<?> property : properties.values()) {
			List<List<Comparable<?>>> next = new ArrayList<>();
			for (List<Comparable<?>> combo : combos)
				for (Comparable<?> value : property.getPossibleValues()) {
					List<Comparable<?>> longer = new ArrayList<>(combo);
					longer.add(value);
					next.add(longer);
				}
			combos = next;
		}
		for (List<Comparable<?>> combo : combos) {
			S state = (S) new BlockState(owner, this, List.copyOf(combo));
			states.add(state);
			byValues.put(List.copyOf(combo), state);
		}
	}

	public S any() {
		return states.get(0);
	}

	public List<S> getPossibleStates() {
		return states;
	}

	@Nullable
	public Property<?> getProperty(String name) {
		return properties.get(name);
	}

	List<Property<?>> properties() {
		return new ArrayList<>(properties.values());
	}

	int indexOf(Property<?> property) {
		int i = 0;
		for (Property<?> p : properties.values()) {
			if (p == property)
				return i;
			i++;
		}
		return -1;
	}

	S lookup(List<Comparable<?>> values) {
		return byValues.get(values);
	}

	public static final class Builder<O, S> {
		private final O owner;
		private final Map<String, Property<?>> properties = new LinkedHashMap<>();

		public Builder(O owner) {
			this.owner = owner;
		}

		public Builder<O, S> add(Property<?>... added) {
			for (Property<?> property : added)
				if (properties.putIfAbsent(property.getName(), property) != null)
					throw new IllegalArgumentException("Duplicate property " + property.getName());
			return this;
		}

		/**
		 * Minecraft's create takes a default-state function and a state factory; this one takes
		 * none and always builds BlockState.
		 */
		public StateDefinition<O, S> create() {
			return new StateDefinition<>((Block) owner, properties);
		}
	}
}
