// Stand-in for AE2's grid node managed by its owner: configured first, then created in the world.
package appeng.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
	IManagedGridNode setFlags(GridFlags... flags);

	IManagedGridNode setIdlePowerUsage(double usage);

	/** In-world nodes connect to the nodes of neighbouring hosts. */
	IManagedGridNode setInWorldNode(boolean inWorld);

	/** Key the node saves its data under. */
	IManagedGridNode setTagName(String tagName);

	<T> IManagedGridNode addService(Class<T> type, T service);

	IManagedGridNode setVisualRepresentation(ItemLike item);

	IManagedGridNode setOwningPlayer(Player player);

	/** Creates the node at {@code pos} and joins the grid of any touching in-world node (server side only). */
	void create(Level level, BlockPos pos);

	/** Takes the node out of its grid. */
	void destroy();

	/** The node while it exists, else null. */
	@Nullable
	IGridNode getNode();

	@Nullable
	IGrid getGrid();

	/** The grid has stored power. */
	boolean isPowered();

	/** Powered, and holding a channel when the node needs one. */
	boolean isActive();

	void serialize(ValueOutput output);

	void deserialize(ValueInput input);
}
