// Stand-in for Minecraft's block state: one block with one value per property; equal states are the same object.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
	private final Block block;
	private final StateDefinition<Block, BlockState> definition;
	private final List<Comparable<?>> values;

	@SuppressWarnings("unchecked")
	BlockState(Block block, StateDefinition<?, ?> definition, List<Comparable<?>> values) {
		this.block = block;
		this.definition = (StateDefinition<Block, BlockState>) definition;
		this.values = values;
		// Each state takes the next numeric ID as soon as it is built, even for a block that is
		// never registered; Minecraft numbers only the states of registered blocks.
		Block.registerStateId(this);
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block other) {
		return block == other;
	}

	public boolean hasProperty(Property<?> property) {
		return definition.indexOf(property) >= 0;
	}

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> property) {
		int index = definition.indexOf(property);
		if (index < 0)
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		return (T) values.get(index);
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		int index = definition.indexOf(property);
		if (index < 0)
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
		if (!property.getPossibleValues().contains(value))
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
		List<Comparable<?>> changed = new ArrayList<>(values);
		changed.set(index, value);
		return definition.lookup(changed);
	}

	public Collection<Property<?>> getProperties() {
		return definition.properties();
	}

	public boolean isAir() {
		return block.isAirBlock();
	}

	public FluidState getFluidState() {
		return block.getFluidState(this);
	}

	public BlockState rotate(Rotation rotation) {
		return block.rotate(this, rotation);
	}

	public BlockState mirror(Mirror mirror) {
		return block.mirror(this, mirror);
	}

	public VoxelShape getShape(BlockGetter level, BlockPos pos) {
		return block.getShape(this, level, pos, CollisionContext.empty());
	}

	public float getDestroySpeed(BlockGetter level, BlockPos pos) {
		return block.defaultDestroyTime();
	}

	public boolean canBeReplaced() {
		return block.canBeReplaced(this);
	}

	public boolean canSurvive(BlockGetter level, BlockPos pos) {
		return block.canSurvive(this, level, pos);
	}

	public boolean hasBlockEntity() {
		return block instanceof EntityBlock;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("Block{" + block + "}");
		List<Property<?>> properties = definition.properties();
		if (!properties.isEmpty()) {
			out.append('[');
			for (int i = 0; i < properties.size(); i++)
				out.append(i == 0 ? "" : ",").append(properties.get(i).getName()).append('=').append(values.get(i));
			out.append(']');
		}
		return out.toString();
	}
}
