// Stand-in for Minecraft's save reader; every getter answers for a missing key.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput {
	<T> Optional<T> read(String key, Codec<T> codec);

	Optional<Integer> getInt(String key);

	int getIntOr(String key, int fallback);

	long getLongOr(String key, long fallback);

	boolean getBooleanOr(String key, boolean fallback);

	Optional<String> getString(String key);

	String getStringOr(String key, String fallback);

	Optional<ValueInput> child(String key);

	ValueInput childOrEmpty(String key);

	Optional<ValueInputList> childrenList(String key);

	interface ValueInputList extends Iterable<ValueInput> {
	}
}
