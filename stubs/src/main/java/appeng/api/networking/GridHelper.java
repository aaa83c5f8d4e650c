// Stand-in for AE2's grid helper: managed node creation and first-tick scheduling.
package appeng.api.networking;

import appeng.host.ManagedGridNode;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GridHelper {
	private GridHelper() {
	}

	public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
		return new ManagedGridNode<>(owner, listener);
	}

	/** Runs {@code callback} once on the next server tick, unless the block entity was removed by then. */
	public static <T extends BlockEntity> void onFirstTick(T blockEntity, Consumer<? super T> callback) {
		if (blockEntity.getLevel() instanceof ServerLevel level)
			level.getServer().execute(() -> {
				if (!blockEntity.isRemoved())
					callback.accept(blockEntity);
			});
	}
}
