// Stand-in for AE2's amounts per key; a key whose amount becomes 0 is dropped.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Iterator;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
	/** Insertion ordered, so iteration follows the order keys were first counted. */
	private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

	/** The amount of {@code key}, 0 when absent. */
	public long get(AEKey key) {
		return amounts.getLong(key);
	}

	public void add(AEKey key, long amount) {
		set(key, amounts.getLong(key) + amount);
	}

	public void set(AEKey key, long amount) {
		if (amount == 0)
			amounts.removeLong(key);
		else
			amounts.put(key, amount);
	}

	public void remove(AEKey key) {
		amounts.removeLong(key);
	}

	public void addAll(KeyCounter other) {
		for (Object2LongMap.Entry<AEKey> entry : other)
			add(entry.getKey(), entry.getLongValue());
	}

	public void clear() {
		amounts.clear();
	}

	public boolean isEmpty() {
		return amounts.isEmpty();
	}

	public int size() {
		return amounts.size();
	}

	@Override
	public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
		return amounts.object2LongEntrySet().iterator();
	}
}
