// Stand-in for Minecraft's fixed-size list that never holds null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
	private final List<E> items;

	private NonNullList(List<E> items) {
		this.items = items;
	}

	/**
	 * Unlike Minecraft's, this accepts a null fill, and clear() on a non-empty list throws instead
	 * of refilling it.
	 */
	public static <E> NonNullList<E> withSize(int size, E fill) {
		return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)));
	}

	@Override
	public E get(int index) { return items.get(index); }

	@Override
	public E set(int index, E value) { return items.set(index, java.util.Objects.requireNonNull(value)); }

	@Override
	public int size() { return items.size(); }
}
