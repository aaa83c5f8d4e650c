// Stand-in host setup for AE2: registers the ME network block and ticks the grids' crafting jobs.
package appeng.host;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

public final class NetworkBlocks {
	/** Id of the block, its item and its block entity type. */
	public static final Identifier NETWORK_BLOCK_ID = Identifier.fromNamespaceAndPath("ae2", "me_network_block");

	@Nullable private static BlockEntityType<NetworkBlockEntity> networkBlockEntityType;

	private NetworkBlocks() {
	}

	/** Registers ae2:me_network_block (block, item, block entity type) and the job ticker; later calls do nothing. */
	public static synchronized void bootstrap() {
		if (networkBlockEntityType != null)
			return;
		NetworkBlock block = BuiltInRegistries.BLOCK.register(NETWORK_BLOCK_ID, new NetworkBlock(BlockBehaviour.Properties.of().strength(2.2f, 11f)));
		BuiltInRegistries.ITEM.register(NETWORK_BLOCK_ID, new BlockItem(block, new Item.Properties()));
		networkBlockEntityType = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(NETWORK_BLOCK_ID, new BlockEntityType<>(NetworkBlockEntity::new, block));
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> MeGrid.tickAll(event.getServer()));
	}

	static BlockEntityType<NetworkBlockEntity> networkBlockEntityType() {
		if (networkBlockEntityType == null)
			throw new IllegalStateException("NetworkBlocks.bootstrap() has not run");
		return networkBlockEntityType;
	}
}
