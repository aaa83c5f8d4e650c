// Stand-in for Minecraft's packet carrying a block entity's sync tag to clients.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {
	@SuppressWarnings("unchecked")
	public static <T extends BlockEntity> ClientboundBlockEntityDataPacket create(T blockEntity, BiFunction<? super T, HolderLookup.Provider, CompoundTag> writer) {
		// The writer always gets HolderLookup.Provider.EMPTY, where Minecraft passes the block
		// entity level's registry access.
		return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), writer.apply(blockEntity, HolderLookup.Provider.EMPTY));
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleBlockEntityData(pos, tag);
	}
}
