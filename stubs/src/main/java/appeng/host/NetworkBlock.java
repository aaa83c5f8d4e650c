// Stand-in for an AE2 network block a player can place: it brings power, storage and crafting to its grid.
package appeng.host;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class NetworkBlock extends Block implements EntityBlock {
	public NetworkBlock(Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new NetworkBlockEntity(pos, state);
	}
}
