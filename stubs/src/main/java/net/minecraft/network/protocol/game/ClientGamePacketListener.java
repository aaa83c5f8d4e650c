// Stand-in for Minecraft's client-side packet listener: where block entity data lands.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public interface ClientGamePacketListener {
	void handleBlockEntityData(BlockPos pos, CompoundTag tag);
}
