// Stand-in for an AE2 network block's block entity: hosts an in-world grid node that always exists while loaded.
package appeng.host;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.util.AECableType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class NetworkBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
	private final IManagedGridNode node = GridHelper.createManagedNode(this, (NetworkBlockEntity owner, IGridNode n) -> owner.setChanged())
			.setInWorldNode(true);

	public NetworkBlockEntity(BlockPos pos, BlockState state) {
		super(NetworkBlocks.networkBlockEntityType(), pos, state);
	}

	/** The grid this block belongs to; null while it is not loaded in a server level. */
	@Nullable
	public MeGrid grid() {
		return (MeGrid) node.getGrid();
	}

	/** The node is made as soon as the block is loaded on the server, so the grid is there right after placing. */
	@Override
	public void onLoad() {
		super.onLoad();
		if (level != null && !level.isClientSide())
			node.create(level, worldPosition);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		node.destroy();
	}

	@Override
	public void onChunkUnloaded() {
		super.onChunkUnloaded();
		node.destroy();
	}

	@Override
	@Nullable
	public IGridNode getGridNode(Direction dir) {
		return node.getNode();
	}

	@Override
	public AECableType getCableConnectionType(Direction dir) {
		return AECableType.SMART;
	}
}
