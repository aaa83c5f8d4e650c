// Stand-in for DataFixerUpper's serialization format marker; the host only serializes to NBT.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
