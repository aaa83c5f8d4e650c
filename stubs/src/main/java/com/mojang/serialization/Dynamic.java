// Stand-in for DataFixerUpper's value paired with its format.
package com.mojang.serialization;

public record Dynamic<T>(DynamicOps<T> ops, T value) {
	public T getValue() {
		return value;
	}
}
