// Stand-in for Minecraft's client level: mirrors the blocks and block entities the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level implements ClientGamePacketListener {
	public ClientLevel() {
		super(true);
	}

	public void setGameTime(long time) {
		gameTime = time;
	}

	public void tick() {
		gameTime++;
		tickBlockEntities();
	}

	public void loadChunk(int cx, int cz) {
		loadedChunks.add(chunkKey(cx, cz));
	}

	/** A chunk the server stopped sending: its block entities leave the client. */
	public void dropChunk(int cx, int cz) {
		for (BlockEntity be : blockEntitiesIn(cx, cz))
			unloadBlockEntity(be);
		blocks.keySet().removeIf(pos -> pos.getX() >> 4 == cx && pos.getZ() >> 4 == cz);
		loadedChunks.remove(chunkKey(cx, cz));
	}

	@Override
	public void handleBlockEntityData(BlockPos pos, CompoundTag tag) {
		BlockEntity be = getBlockEntity(pos);
		if (be != null)
			be.loadWithComponents(tag);
	}
}
