// Stand-in for AE2's grid: the connected nodes, and the power, channels, storage and crafting they share.
package appeng.host;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The grid holds the state; network blocks bring it. A grid made for a network block starts with
 * {@link #NETWORK_BLOCK_POWER} AE, {@link #NETWORK_BLOCK_CHANNELS} channels and {@link #NETWORK_BLOCK_CPUS}
 * crafting CPU; any other new grid starts with nothing. Merged grids add up power, storage, patterns, CPUs and jobs
 * and keep the larger channel count. When a grid splits, its state stays with the largest part holding a network
 * block; parts without one start empty.
 */
public final class MeGrid implements IGrid, IStorageService, IEnergyService, MEStorage {
	public static final double NETWORK_BLOCK_POWER = 10_000;
	public static final int NETWORK_BLOCK_CHANNELS = 8;
	public static final int NETWORK_BLOCK_CPUS = 1;

	/** Grids with nodes, so their crafting jobs tick. */
	private static final Set<MeGrid> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

	/** In joining order: channels go to the first nodes that need one. */
	final LinkedHashSet<ManagedGridNode<?>> nodes = new LinkedHashSet<>();
	private final KeyCounter stored = new KeyCounter();
	final MeCrafting crafting = new MeCrafting(this);
	private double storedPower;
	/** Whether the network counts as powered: taken from the stored power at the end of each tick, as a network does. */
	private boolean powered;
	private int channels;

	private MeGrid(boolean networkBlock) {
		if (networkBlock) {
			storedPower = NETWORK_BLOCK_POWER;
			channels = NETWORK_BLOCK_CHANNELS;
			crafting.cpus = NETWORK_BLOCK_CPUS;
		}
		powered = storedPower > 0;
		LIVE.add(this);
	}

	// ---- IGrid ----

	@Override
	public int size() {
		return nodes.size();
	}

	@Override
	public IStorageService getStorageService() {
		return this;
	}

	@Override
	public IEnergyService getEnergyService() {
		return this;
	}

	@Override
	public ICraftingService getCraftingService() {
		return crafting;
	}

	// ---- storage (unlimited) ----

	@Override
	public MEStorage getInventory() {
		return this;
	}

	@Override
	public KeyCounter getCachedInventory() {
		KeyCounter copy = new KeyCounter();
		copy.addAll(stored);
		return copy;
	}

	@Override
	public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
		if (amount <= 0)
			return 0;
		if (mode == Actionable.MODULATE)
			stored.add(what, amount);
		return amount;
	}

	@Override
	public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
		long taken = Math.min(amount, stored.get(what));
		if (taken <= 0)
			return 0;
		if (mode == Actionable.MODULATE)
			stored.add(what, -taken);
		return taken;
	}

	// ---- energy ----

	@Override
	public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
		if (amount <= 0)
			return 0;
		double taken = Math.min(amount * multiplier.multiplier, storedPower);
		if (mode == Actionable.MODULATE && taken > 0)
			storedPower = Math.max(0, storedPower - taken);
		return taken / multiplier.multiplier;
	}

	boolean isPowered() {
		return powered;
	}

	/** Powered, and among the first {@link #channels} nodes needing a channel when the node needs one. */
	boolean isActive(ManagedGridNode<?> node) {
		if (!isPowered() || !nodes.contains(node))
			return false;
		if (!node.requiresChannel())
			return true;
		int index = 0;
		for (ManagedGridNode<?> other : nodes) {
			if (other == node)
				return index < channels;
			if (other.requiresChannel())
				index++;
		}
		return false;
	}

	// ---- host / test setup ----

	public double getStoredPower() {
		return storedPower;
	}

	public void setStoredPower(double power) {
		storedPower = Math.max(0, power);
		powered = storedPower > 0;
		notifyNodes();
	}

	public void setChannels(int count) {
		channels = Math.max(0, count);
		notifyNodes();
	}

	/** Crafting CPUs; each runs one job at a time. */
	public void setCraftingCpus(int count) {
		crafting.cpus = Math.max(0, count);
	}

	/** One craft turns {@code inputs} into {@code amountPerCraft} of {@code output} in {@code ticksPerCraft} ticks. */
	public void addPattern(AEKey output, long amountPerCraft, List<GenericStack> inputs, int ticksPerCraft) {
		if (amountPerCraft <= 0)
			throw new IllegalArgumentException("amountPerCraft must be positive");
		crafting.patterns.add(new MeCrafting.Pattern(output, amountPerCraft, List.copyOf(inputs), Math.max(0, ticksPerCraft)));
	}

	/** Sets how much of {@code key} the grid stores. */
	public void setStored(AEKey key, long amount) {
		stored.set(key, Math.max(0, amount));
	}

	// ---- nodes joining and leaving ----

	/** Tells every node of the grid what changed for it. */
	void notifyNodes() {
		for (ManagedGridNode<?> node : new ArrayList<>(nodes))
			node.refreshState();
	}

	/** In-world nodes of the six neighbouring hosts that expose a node towards {@code node}. */
	private static List<ManagedGridNode<?>> neighbours(ManagedGridNode<?> node) {
		List<ManagedGridNode<?>> out = new ArrayList<>();
		if (!node.inWorld || node.level == null || node.pos == null)
			return out;
		for (Direction dir : Direction.values()) {
			BlockEntity be = node.level.getBlockEntity(node.pos.relative(dir));
			if (be instanceof IInWorldGridNodeHost host && host.getGridNode(dir.getOpposite()) instanceof ManagedGridNode<?> other
					&& other != node && other.inWorld && other.grid != null)
				out.add(other);
		}
		return out;
	}

	/** A new node gets its own grid, then merges with the grids of its neighbours. */
	static void connect(ManagedGridNode<?> node) {
		MeGrid grid = new MeGrid(node.isNetworkBlock());
		grid.nodes.add(node);
		node.grid = grid;
		for (ManagedGridNode<?> other : neighbours(node)) {
			MeGrid mine = node.grid, theirs = other.grid;
			if (theirs == null || mine == theirs)
				continue;
			// The larger grid absorbs the smaller; on a tie the existing grid stays.
			if (mine.size() > theirs.size())
				mine.absorb(theirs);
			else
				theirs.absorb(mine);
		}
		node.grid.notifyNodes();
	}

	private void absorb(MeGrid other) {
		storedPower += other.storedPower;
		powered = storedPower > 0;
		channels = Math.max(channels, other.channels);
		stored.addAll(other.stored);
		crafting.absorb(other.crafting);
		for (ManagedGridNode<?> node : other.nodes) {
			node.grid = this;
			nodes.add(node);
		}
		other.nodes.clear();
		LIVE.remove(other);
	}

	/** The node leaves; the remaining nodes are regrouped by what still connects them. */
	static void disconnect(ManagedGridNode<?> node) {
		MeGrid old = node.grid;
		node.grid = null;
		if (old == null)
			return;
		old.nodes.remove(node);
		// Flood fill over the remaining nodes.
		Map<ManagedGridNode<?>, Integer> partOf = new IdentityHashMap<>();
		List<List<ManagedGridNode<?>>> parts = new ArrayList<>();
		for (ManagedGridNode<?> start : old.nodes) {
			if (partOf.containsKey(start))
				continue;
			List<ManagedGridNode<?>> part = new ArrayList<>();
			Deque<ManagedGridNode<?>> queue = new ArrayDeque<>();
			partOf.put(start, parts.size());
			queue.add(start);
			while (!queue.isEmpty()) {
				ManagedGridNode<?> current = queue.poll();
				part.add(current);
				for (ManagedGridNode<?> next : neighbours(current))
					if (old.nodes.contains(next) && !partOf.containsKey(next)) {
						partOf.put(next, parts.size());
						queue.add(next);
					}
			}
			parts.add(part);
		}
		int keeper = -1;
		for (int i = 0; i < parts.size(); i++)
			if (parts.get(i).stream().anyMatch(ManagedGridNode::isNetworkBlock)
					&& (keeper < 0 || parts.get(i).size() > parts.get(keeper).size()))
				keeper = i;
		List<ManagedGridNode<?>> remaining = new ArrayList<>(old.nodes);
		old.nodes.clear();
		List<MeGrid> grids = new ArrayList<>();
		for (int i = 0; i < parts.size(); i++) {
			boolean networkBlock = parts.get(i).stream().anyMatch(ManagedGridNode::isNetworkBlock);
			grids.add(i == keeper ? old : new MeGrid(networkBlock));
		}
		// Nodes go to their part's grid in their old order, so channels stay where they were.
		for (ManagedGridNode<?> n : remaining) {
			MeGrid target = grids.get(partOf.get(n));
			target.nodes.add(n);
			n.grid = target;
		}
		if (keeper < 0) {
			LIVE.remove(old);
			old.crafting.cancelAll();
		}
		for (MeGrid grid : grids)
			grid.notifyNodes();
	}

	// ---- ticking ----

	/** Advances the crafting jobs of every grid whose nodes are in a level of {@code server}, then updates its powered state. */
	static void tickAll(MinecraftServer server) {
		for (MeGrid grid : new ArrayList<>(LIVE))
			if (grid.server() == server) {
				grid.crafting.tick();
				if (grid.powered != grid.storedPower > 0) {
					grid.powered = !grid.powered;
					grid.notifyNodes();
				}
			}
	}

	@Nullable
	private MinecraftServer server() {
		for (ManagedGridNode<?> node : nodes)
			if (node.level instanceof ServerLevel level)
				return level.getServer();
		return null;
	}

	@Nullable
	static CraftingJob findJob(UUID id) {
		for (MeGrid grid : new ArrayList<>(LIVE)) {
			CraftingJob job = grid.crafting.jobs.get(id);
			if (job != null)
				return job;
		}
		return null;
	}
}
