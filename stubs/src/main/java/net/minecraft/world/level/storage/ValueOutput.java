// Stand-in for Minecraft's save writer.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
	<T> void store(String key, Codec<T> codec, T value);

	void putInt(String key, int value);

	void putLong(String key, long value);

	void putString(String key, String value);

	void putBoolean(String key, boolean value);

	void discard(String key);

	ValueOutput child(String key);

	ValueOutputList childrenList(String key);

	interface ValueOutputList {
		ValueOutput addChild();
	}
}
