// Stand-in for Minecraft's block entity: position, level, lifecycle callbacks, and saving through ValueOutput/ValueInput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class BlockEntity {
	private final BlockEntityType<?> type;
	protected final BlockPos worldPosition;
	@Nullable protected Level level;
	private BlockState blockState;
	private boolean remove;

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.worldPosition = pos.immutable();
		this.blockState = state;
	}

	public BlockEntityType<?> getType() { return type; }
	public BlockPos getBlockPos() { return worldPosition; }
	@Nullable public Level getLevel() { return level; }
	public BlockState getBlockState() { return blockState; }

	public void setLevel(Level level) {
		this.level = level;
	}

	public void setBlockState(BlockState state) {
		this.blockState = state;
	}

	/** Nothing to mark: the stand-in saves a block entity whenever its chunk unloads. */
	public void setChanged() {
	}

	public boolean isRemoved() {
		return remove;
	}

	public void setRemoved() {
		remove = true;
	}

	public void clearRemoved() {
		remove = false;
	}

	public void onLoad() {
	}

	public void onChunkUnloaded() {
	}

	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
	}

	public boolean triggerEvent(int id, int param) {
		return false;
	}

	protected void saveAdditional(ValueOutput output) {
	}

	protected void loadAdditional(ValueInput input) {
	}

	public void removeComponentsFromTag(ValueOutput output) {
	}

	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return new CompoundTag();
	}

	@Nullable
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return null;
	}

	/** The saved form, as the game writes it to disk. */
	public final CompoundTag saveWithoutMetadata() {
		TagValueOutput output = TagValueOutput.createWithContext();
		saveAdditional(output);
		return output.buildResult();
	}

	/** Loads a saved form (also how the client applies a sync tag). */
	public final void loadWithComponents(CompoundTag tag) {
		loadAdditional(new TagValueInput(tag));
	}

	/** The saved form with the keys the item form leaves out removed, as a broken block's item would carry. */
	public final CompoundTag saveForItem() {
		TagValueOutput output = TagValueOutput.createWithContext();
		saveAdditional(output);
		removeComponentsFromTag(output);
		return output.buildResult();
	}
}
