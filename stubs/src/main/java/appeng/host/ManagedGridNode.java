// Stand-in for AE2's managed grid node: its settings, its place in the world and its grid.
package appeng.host;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/** The node exists between {@link #create} and {@link #destroy}; while it does, it is its own {@link IGridNode}. */
public final class ManagedGridNode<T> implements IManagedGridNode, IGridNode {
	private final T owner;
	private final IGridNodeListener<? super T> listener;
	private final EnumSet<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
	// Kept as configured; the stand-in's grid charges no idle power and looks up no services.
	private final Map<Class<?>, Object> services = new HashMap<>();
	private double idlePowerUsage;
	boolean inWorld;
	private String tagName = "gridNode";
	@Nullable private ItemLike visual;
	@Nullable private UUID owningPlayer;

	@Nullable Level level;
	@Nullable BlockPos pos;
	/** Non-null while the node exists. */
	@Nullable MeGrid grid;

	// What the listener was last told, so only changes are reported.
	@Nullable private MeGrid lastGrid;
	private int lastSize;
	private boolean lastPowered;
	private boolean lastActive;

	public ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public IManagedGridNode setFlags(GridFlags... newFlags) {
		flags.clear();
		flags.addAll(List.of(newFlags));
		return this;
	}

	@Override
	public IManagedGridNode setIdlePowerUsage(double usage) {
		idlePowerUsage = usage;
		return this;
	}

	@Override
	public IManagedGridNode setInWorldNode(boolean inWorld) {
		this.inWorld = inWorld;
		return this;
	}

	@Override
	public IManagedGridNode setTagName(String tagName) {
		this.tagName = tagName;
		return this;
	}

	@Override
	public <S> IManagedGridNode addService(Class<S> type, S service) {
		services.put(type, service);
		return this;
	}

	@Override
	public IManagedGridNode setVisualRepresentation(ItemLike item) {
		visual = item;
		return this;
	}

	@Override
	public IManagedGridNode setOwningPlayer(Player player) {
		owningPlayer = player.getUUID();
		if (grid != null)
			listener.onSaveChanges(owner, this);
		return this;
	}

	@Override
	public void create(Level level, BlockPos pos) {
		if (grid != null || level.isClientSide())
			return;
		this.level = level;
		this.pos = pos.immutable();
		MeGrid.connect(this);
	}

	@Override
	public void destroy() {
		if (grid == null)
			return;
		MeGrid.disconnect(this);
		lastGrid = null;
		lastSize = 0;
		lastPowered = false;
		lastActive = false;
	}

	@Override
	@Nullable
	public IGridNode getNode() {
		return grid == null ? null : this;
	}

	@Override
	@Nullable
	public IGrid getGrid() {
		return grid;
	}

	@Override
	public boolean isPowered() {
		return grid != null && grid.isPowered();
	}

	@Override
	public boolean isActive() {
		return grid != null && grid.isActive(this);
	}

	boolean requiresChannel() {
		return flags.contains(GridFlags.REQUIRE_CHANNEL);
	}

	/** Network blocks carry the grid's state (power, storage, crafting). */
	boolean isNetworkBlock() {
		return owner instanceof NetworkBlockEntity;
	}

	/** Tells the listener what changed since it was last told: grid (or its size), power, activity. */
	void refreshState() {
		MeGrid current = grid;
		if (current == null)
			return;
		boolean powered = isPowered();
		boolean active = isActive();
		boolean gridChanged = current != lastGrid || current.size() != lastSize;
		boolean powerChanged = powered != lastPowered;
		boolean activeChanged = active != lastActive;
		lastGrid = current;
		lastSize = current.size();
		lastPowered = powered;
		lastActive = active;
		if (gridChanged)
			listener.onGridChanged(owner, this);
		if (powerChanged)
			listener.onStateChanged(owner, this, IGridNodeListener.State.POWER);
		if (activeChanged)
			listener.onStateChanged(owner, this, IGridNodeListener.State.CHANNEL);
	}

	/** Writes the owning player under the tag name. */
	@Override
	public void serialize(ValueOutput output) {
		ValueOutput data = output.child(tagName);
		if (owningPlayer != null)
			data.store("owner", UUIDUtil.CODEC, owningPlayer);
	}

	@Override
	public void deserialize(ValueInput input) {
		input.child(tagName).flatMap(data -> data.read("owner", UUIDUtil.CODEC)).ifPresent(id -> owningPlayer = id);
	}
}
