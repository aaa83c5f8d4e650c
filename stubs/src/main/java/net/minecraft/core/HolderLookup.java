// Stand-in for Minecraft's registry lookup handed to serialization.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
	interface Provider {
		Provider EMPTY = new Provider() {};

		default <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
			return ops;
		}
	}
}
