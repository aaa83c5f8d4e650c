// Stand-in for NeoForge's block capability: providers registered per block entity type, queried by position.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
	private final Identifier name;
	private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, ? extends T>> providers = new HashMap<>();

	private BlockCapability(Identifier name) {
		this.name = name;
	}

	public static <T, C> BlockCapability<T, C> createSided(Identifier name, Class<T> type) {
		return new BlockCapability<>(name);
	}

	public Identifier name() {
		return name;
	}

	@SuppressWarnings("unchecked")
	<BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, ? extends T> provider) {
		// A second provider for the same block entity type replaces the first, whereas NeoForge
		// keeps every provider and asks them in order.
		providers.put(type, (ICapabilityProvider<BlockEntity, C, ? extends T>) provider);
	}

	/** What the block entity's provider answers, or null when its type registered none. */
	@Nullable
	public T getCapability(@Nullable BlockEntity blockEntity, C context) {
		if (blockEntity == null)
			return null;
		ICapabilityProvider<BlockEntity, C, ? extends T> provider = providers.get(blockEntity.getType());
		return provider == null ? null : provider.getCapability(blockEntity, context);
	}
}
