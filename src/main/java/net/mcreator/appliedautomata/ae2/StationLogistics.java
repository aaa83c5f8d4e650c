package net.mcreator.appliedautomata.ae2;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageHelper;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A drone station's AE2 side, as an {@link ICraftingRequester}: takes build materials from the ME network,
 * returns leftovers, and requests autocrafting for missing materials.
 */
public class StationLogistics implements ICraftingRequester, ICraftingSimulationRequester {
	/** Idle AE power draw of a station. */
	public static final double IDLE_POWER = 1.0;
	/** AE power drawn per working drone. */
	public static final double POWER_PER_DRONE = 1.0;

	/** How many ME crafting jobs and calculations a station may have at once. */
	private static final int MAX_CRAFT_JOBS = 4;
	/** Crafting-plan calculations a station may start per planner run. */
	private static final int MAX_NEW_CALCULATIONS = 2;
	/**
	 * Most items a single crafting job may ask for, so one huge shortage can't lock a whole crafting CPU for a
	 * very long time. Larger shortages are split across several jobs.
	 */
	private static final long MAX_CRAFT_BATCH = 1024;
	/** Ticks to wait before retrying a key whose plan or submit failed. */
	private static final long CRAFT_RETRY_TICKS = 200;

	/**
	 * The requested amount is kept so outstanding() can count it before any plan exists.
	 */
	private record PendingCalculation(Future<ICraftingPlan> future, long amount) {}

	/**
	 * Outcome of {@link #trySupply}: the status, the missing material ({@code key}) if any, and the shortfall
	 * reported for it.
	 */
	public record SupplyResult(StationStatus status, @Nullable AEKey key, long amount) {
		/**
		 * Shared instance for success; the key is null and the amount 0.
		 */
		public static final SupplyResult OK = new SupplyResult(StationStatus.OK, null, 0L);

		public boolean ok() {
			return status == StationStatus.OK;
		}
	}

	private final DroneStationBlockEntity station;

	@Nullable private IActionSource actionSource;

	/** Material totals of the current build. */
	private final KeyCounter buildTotals = new KeyCounter();

	/** Build materials not yet launched; this is what autocrafting plans against. */
	private final KeyCounter remainingNeed = new KeyCounter();

	/** The build's keys in the order crafting is started for them. */
	private final List<AEKey> needOrder = new ArrayList<>();

	/** Materials the player chose not to auto-craft. */
	private final Set<AEKey> skipped = new HashSet<>();

	/** Materials handed out to skipped tasks during this build. */
	private final KeyCounter skippedCounts = new KeyCounter();

	/** Running crafting jobs and what each one produces, up to {@link #MAX_CRAFT_JOBS} together with calculations. */
	private final Map<ICraftingLink, GenericStack> activeCrafts = new LinkedHashMap<>();

	/** Plans still being calculated: the async future plus the requested amount. */
	private final Map<AEKey, PendingCalculation> pendingCalculations = new HashMap<>();

	/** Per key: don't try to craft it again before this tick. */
	private final Object2LongMap<AEKey> retryAfter = new Object2LongOpenHashMap<>();

	/** Per-missing-key crafting status the next trySupply() reports; cleared at every build start. */
	private final Map<AEKey, StationStatus> craftProblems = new HashMap<>();

	/** Makes the next planner check run right away instead of waiting for the next second. */
	private boolean plannerKick = false;

	private static final String TAG_JOBS = "CraftingJobs";
	private static final String TAG_SKIPPED = "SkippedMaterials";

	public StationLogistics(DroneStationBlockEntity station) {
		this.station = station;
	}

	private IManagedGridNode node() {
		return station.getMainNode();
	}

	private IActionSource source() {
		// Built once and reused, so extraction, inserts, jobs and calculations all use the same
		// machine source.
		if (actionSource == null) actionSource = IActionSource.ofMachine(this);
		return actionSource;
	}

	/**
	 * Why the network won't give out items right now, or {@link StationStatus#OK}. A grid holding only the
	 * station itself counts as {@code NO_NETWORK}.
	 */
	public StationStatus networkStatus() {
		IManagedGridNode node = node();
		IGrid grid = node.getGrid();
		// A grid of size 1 holds only the station's own node.
		if (grid == null || grid.size() <= 1) return StationStatus.NO_NETWORK;
		// Power is checked before activity, so an unpowered node reports NO_POWER rather than
		// NO_CHANNEL.
		if (!node.isPowered()) return StationStatus.NO_POWER;
		if (!node.isActive()) return StationStatus.NO_CHANNEL;
		return StationStatus.OK;
	}

	/** The grid while the node is active, or {@code null}. */
	@Nullable private IGrid activeGrid() {
		return node().isActive() ? node().getGrid() : null;
	}

	// ---- build session (controller notifications + ICraftingRequester) ----

	/** A build starts: reset per-build state and run the planner soon. */
	public void beginBuild(KeyCounter totals, List<AEKey> order) {
		// The skipped set is not cleared here, so materials skipped before a pause stay skipped
		// when the build starts again. retryAfter is cleared so back-offs from earlier failures
		// don't delay this build.
		buildTotals.clear();
		buildTotals.addAll(totals);
		remainingNeed.clear();
		remainingNeed.addAll(totals);
		needOrder.clear();
		needOrder.addAll(order);
		craftProblems.clear();
		retryAfter.clear();
		skippedCounts.clear();
		plannerKick = true;
	}

	/**
	 * Reject crafting for {@code key}: cancel its job and plan, and never auto-craft it again. Returns false if
	 * it isn't part of the current build or is already skipped.
	 */
	public boolean skip(AEKey key) {
		// False for keys that are not part of the current build.
		if (buildTotals.get(key) <= 0) return false;
		// Set.add returns false on a duplicate, so skipping twice has no effect.
		if (!skipped.add(key)) return false;
		// Stop it now: cancel the in-flight crafting plan and job.
		PendingCalculation pending = pendingCalculations.remove(key);
		if (pending != null) pending.future().cancel(true);
		// A large shortage can be split into several jobs for one key, so every matching link is
		// removed, not just the first.
		Iterator<Map.Entry<ICraftingLink, GenericStack>> craftIt = activeCrafts.entrySet().iterator();
		while (craftIt.hasNext()) {
			Map.Entry<ICraftingLink, GenericStack> entry = craftIt.next();
			if (!entry.getValue().what().equals(key)) continue;
			// Removed through the iterator and before cancel(), so a jobStateChange for this link
			// finds it already gone.
			craftIt.remove();
			entry.getKey().cancel();
		}
		craftProblems.remove(key);
		retryAfter.removeLong(key);
		return true;
	}

	public boolean isSkipped(AEKey key) {
		return skipped.contains(key);
	}

	/** A skipped task's materials were handed out: count them in {@link #skippedCounts} and treat them as launched. */
	public void onSkippedTask(List<GenericStack> cost) {
		// Also counted as launched, so the planner stops asking AE to craft it.
		for (GenericStack stack : cost) skippedCounts.add(stack.what(), stack.amount());
		onLaunched(cost);
	}

	/** Materials handed out to skipped tasks (see {@link #skippedCounts}). */
	public KeyCounter getSkippedCounts() {
		return skippedCounts;
	}

	/** The controller just started a task: shrink what is left to craft. */
	public void onLaunched(List<GenericStack> cost) {
		for (GenericStack stack : cost) {
			// Never stored as zero or below: launching 70 against a need of 64 removes the key.
			long left = remainingNeed.get(stack.what()) - stack.amount();
			if (left > 0) remainingNeed.set(stack.what(), left);
			else remainingNeed.remove(stack.what());
		}
	}

	/** Everything is built (or aborted): drop all build state. {@code cancelCrafting} also kills in-flight jobs. */
	public void endBuild(boolean cancelCrafting) {
		buildTotals.clear();
		remainingNeed.clear();
		needOrder.clear();
		craftProblems.clear();
		skipped.clear(); // skipped materials are per build
		skippedCounts.clear();
		// Calculations are always cancelled; running jobs only when cancelCrafting is set. Jobs
		// left running still finish into AE storage.
		for (PendingCalculation pending : pendingCalculations.values()) pending.future().cancel(true);
		pendingCalculations.clear();
		if (cancelCrafting) {
			// The links are copied and the map cleared before cancelling, so no cancel callback
			// touches the map while it is being iterated.
			List<ICraftingLink> links = new ArrayList<>(activeCrafts.keySet());
			activeCrafts.clear();
			for (ICraftingLink link : links) link.cancel();
		}
	}

	/** Pause: keep in-flight crafting jobs and skipped materials, but stop planning. */
	public void pauseBuild() {
		// Unlike endBuild, skipped, skippedCounts, activeCrafts and retryAfter are kept.
		buildTotals.clear();
		remainingNeed.clear();
		needOrder.clear();
		craftProblems.clear();
		for (PendingCalculation pending : pendingCalculations.values()) pending.future().cancel(true);
		pendingCalculations.clear(); // remainingNeed clears too, so the planner re-asks fresh on resume
	}

	public KeyCounter getBuildTotals() {
		return buildTotals;
	}

	/** Build materials the controller hasn't launched yet. */
	public KeyCounter getRemainingNeed() {
		return remainingNeed;
	}

	// ---- supplying ----

	/**
	 * Take everything a task needs from the network, all or nothing: every stack is simulated first, and a
	 * partial take is refunded. On a shortage the first missing material is reported.
	 */
	public SupplyResult trySupply(List<GenericStack> cost) {
		StationStatus network = networkStatus();
		if (network != StationStatus.OK) return new SupplyResult(network, null, 0);
		IGrid grid = node().getGrid();
		if (grid == null) return new SupplyResult(StationStatus.NO_NETWORK, null, 0);
		MEStorage inventory = grid.getStorageService().getInventory();
		IEnergyService energy = grid.getEnergyService();
		for (GenericStack stack : cost) {
			// Simulation pass first, so a shortage in a later stack doesn't leave earlier stacks
			// taken.
			long available = StorageHelper.poweredExtraction(energy, inventory, stack.what(), stack.amount(),
					source(), Actionable.SIMULATE);
			if (available >= stack.amount()) continue;
			return missing(grid, stack.what());
		}
		// Simulation checks each stack on its own; the real pass can still fall short, e.g. when
		// the same key appears twice in the cost or stock or power changes in between, hence the
		// refund below.
		List<GenericStack> taken = new ArrayList<>(cost.size());
		for (GenericStack stack : cost) {
			long got = StorageHelper.poweredExtraction(energy, inventory, stack.what(), stack.amount(), source());
			// Only amounts actually taken are recorded for refunding.
			if (got > 0) taken.add(new GenericStack(stack.what(), got));
			if (got < stack.amount()) {
				refund(taken, station.getBlockPos());
				return missing(grid, stack.what());
			}
		}
		return SupplyResult.OK;
	}

	private SupplyResult missing(IGrid grid, AEKey key) {
		// The cached inventory can lag behind the real contents; it only feeds the reported
		// number.
		long stored = grid.getStorageService().getCachedInventory().get(key);
		// Report the unmet part of the whole build, not just this task's cost.
		long shortfall = Math.max(1, remainingNeed.get(key) - stored);
		// Order matters: crafting in flight wins over a stored failure, which wins over a fresh
		// craftability check.
		if (isCraftingOrPlanned(key)) return new SupplyResult(StationStatus.CRAFTING, key, shortfall);
		// Planned before and failed? Report why instead of retrying right away.
		StationStatus problem = craftProblems.get(key);
		if (problem != null) return new SupplyResult(problem, key, shortfall);
		if (grid.getCraftingService().isCraftable(key)) {
			plannerKick = true; // run the planner now instead of waiting out the second
			return new SupplyResult(StationStatus.CRAFTING, key, shortfall);
		}
		return new SupplyResult(StationStatus.WAITING_ITEMS, key, shortfall);
	}

	/** Hand stacks back: into AE where possible, the rest dropped at {@code dropAt}. */
	public void refund(List<GenericStack> stacks, BlockPos dropAt) {
		Level level = station.getLevel();
		if (level == null || stacks.isEmpty()) return;
		// With no active grid, every stack is dropped into the world.
		IGrid grid = activeGrid();
		for (GenericStack stack : stacks) {
			long left = stack.amount();
			if (grid != null) {
				left -= StorageHelper.poweredInsert(grid.getEnergyService(), grid.getStorageService().getInventory(),
						stack.what(), left, source());
			}
			if (left > 0) {
				List<ItemStack> drops = new ArrayList<>();
				// The key decides which item stacks the remaining amount turns into.
				stack.what().addDrops(left, drops, level, dropAt);
				for (ItemStack drop : drops) Block.popResource(level, dropAt, drop);
			}
		}
	}

	/** Released items: into AE, overflow dropped as entities at {@code dropAt}. */
	public void storeOrDrop(List<ItemStack> stacks, BlockPos dropAt) {
		Level level = station.getLevel();
		if (level == null) return;
		IGrid grid = activeGrid();
		for (ItemStack stack : stacks) {
			if (stack.isEmpty()) continue;
			long left = stack.getCount();
			AEItemKey key = AEItemKey.of(stack);
			// A stack with no item key, or no active grid, is dropped whole.
			if (grid != null && key != null) {
				left -= StorageHelper.poweredInsert(grid.getEnergyService(), grid.getStorageService().getInventory(),
						key, left, source());
			}
			// left never exceeds the stack's original int count, so the cast keeps its value.
			if (left > 0) Block.popResource(level, dropAt, stack.copyWithCount((int) left));
		}
	}

	/** Drones draw power while they work; {@code false} when the network couldn't cover it. */
	public boolean consumeDronePower(int drones) {
		if (drones <= 0) return true;
		IGrid grid = activeGrid();
		if (grid == null) return false;
		// Example: 3 drones ask for 3.0 AE per call. CONFIG applies AE's configured power
		// multiplier.
		double needed = drones * POWER_PER_DRONE;
		// MODULATE draws power even when less than needed arrives; a short draw is not returned.
		double got = grid.getEnergyService().extractAEPower(needed, Actionable.MODULATE, PowerMultiplier.CONFIG);
		// The small tolerance absorbs floating-point rounding in the returned amount.
		return got >= needed - 1e-4;
	}

	// ---- autocrafting ----

	/** Something is already being crafted (or computed) under this key. */
	private boolean isCraftingOrPlanned(AEKey key) {
		if (pendingCalculations.containsKey(key)) return true;
		for (GenericStack active : activeCrafts.values()) if (active.what().equals(key)) return true;
		return false;
	}

	/** Amount of {@code key} already being calculated or crafted. */
	private long outstanding(AEKey key) {
		long total = 0;
		PendingCalculation pending = pendingCalculations.get(key);
		if (pending != null) total += pending.amount();
		for (GenericStack active : activeCrafts.values()) if (active.what().equals(key)) total += active.amount();
		return total;
	}

	/** The planner runs when kicked, otherwise once a second. */
	public boolean shouldRunPlanner(long now) {
		// Every 20 ticks, i.e. once a second at 20 ticks per second.
		return plannerKick || now % 20 == 0;
	}

	public void tickPlanner(Level level, long now) {
		// The kick is used up even when the grid is inactive and nothing runs.
		plannerKick = false;
		IGrid grid = activeGrid();
		if (grid == null) return;
		ICraftingService crafting = grid.getCraftingService();
		// Drop finished or canceled jobs.
		activeCrafts.keySet().removeIf(link -> link.isDone() || link.isCanceled());
		// Submit any completed plans.
		Iterator<Map.Entry<AEKey, PendingCalculation>> pendingIt = pendingCalculations.entrySet().iterator();
		while (pendingIt.hasNext()) {
			Map.Entry<AEKey, PendingCalculation> pendingEntry = pendingIt.next();
			// Unfinished plans stay in the map and are checked on the next run.
			if (!pendingEntry.getValue().future().isDone()) continue;
			pendingIt.remove();
			AEKey key = pendingEntry.getKey();
			ICraftingPlan plan;
			try {
				plan = pendingEntry.getValue().future().get();
			} catch (Exception e) {
				fail(key, StationStatus.CANT_CRAFT, now);
				continue;
			}
			// No plan, only a simulation, or nothing to produce: can't be crafted.
			if (plan == null || plan.simulation() || plan.finalOutput().amount() <= 0) {
				fail(key, StationStatus.CANT_CRAFT, now);
				continue;
			}
			ICraftingSubmitResult result = crafting.submitJob(plan, this, null, false, source());
			if (result.successful() && result.link() != null) {
				// The final output is stored so outstanding() counts what this job will produce.
				activeCrafts.put(result.link(), plan.finalOutput());
				craftProblems.remove(key);
			} else {
				// Error codes naming a CPU mean no crafting CPU could take the job.
				CraftingSubmitErrorCode code = result.errorCode();
				// Decided by the error code's enum name; any other failure or a null code becomes
				// CANT_CRAFT.
				fail(key, code != null && code.name().contains("CPU") ? StationStatus.NO_CRAFTING_CPU : StationStatus.CANT_CRAFT, now);
			}
		}
		// Start new calculations while there is capacity: ask AE only for what is still missing, in batches.
		if (remainingNeed.isEmpty()) return;
		KeyCounter stock = grid.getStorageService().getCachedInventory();
		int started = 0;
		for (AEKey key : needOrder) {
			// Running jobs plus calculations stay within MAX_CRAFT_JOBS, and no more than
			// MAX_NEW_CALCULATIONS start per run.
			if (activeCrafts.size() + pendingCalculations.size() >= MAX_CRAFT_JOBS || started >= MAX_NEW_CALCULATIONS) break;
			long need = remainingNeed.get(key);
			// One calculation per key at a time; running jobs for the key may still exist
			// alongside it.
			if (need <= 0 || pendingCalculations.containsKey(key) || skipped.contains(key)) continue;
			// Example: need 3000, stock 500, 1024 already outstanding gives 1476; the batch below
			// caps it to 1024, and the next run asks for the remaining 452.
			long shortfall = need - stock.get(key) - outstanding(key);
			// Keys that never failed have no entry, so the Long.MIN_VALUE default never blocks
			// them.
			if (shortfall <= 0 || now < retryAfter.getOrDefault(key, Long.MIN_VALUE)) continue;
			// Cheap gate: skip keys without any recipe.
			if (!crafting.isCraftable(key)) continue;
			long amount = Math.min(shortfall, MAX_CRAFT_BATCH);
			// CRAFT_LESS: don't plan more than asked.
			Future<ICraftingPlan> future = crafting.beginCraftingCalculation(level, this, key, amount, CalculationStrategy.CRAFT_LESS);
			pendingCalculations.put(key, new PendingCalculation(future, amount));
			started++;
		}
	}

	/** A plan or submit failed: show {@code why} as the reason and back off before retrying. */
	private void fail(AEKey key, StationStatus why, long now) {
		craftProblems.put(key, why);
		// 200 ticks is 10 seconds at 20 ticks per second.
		retryAfter.put(key, now + CRAFT_RETRY_TICKS);
	}

	public boolean isCrafting(AEKey key) {
		return isCraftingOrPlanned(key);
	}

	// ---- ICraftingRequester ----

	@Override
	public ImmutableSet<ICraftingLink> getRequestedJobs() {
		// A copy, so later changes to activeCrafts don't alter the returned set.
		return ImmutableSet.copyOf(activeCrafts.keySet());
	}

	@Override
	public long insertCraftedItems(ICraftingLink link, AEKey what, long amount, Actionable mode) {
		return 0; // accepts nothing: crafted outputs stay in AE storage
	}

	@Override
	public void jobStateChange(ICraftingLink link) {
		if (link.isDone() || link.isCanceled()) {
			activeCrafts.remove(link);
			// Marks the station changed so the saved job list matches the remaining jobs.
			station.setChanged();
		}
	}

	// ---- ICraftingSimulationRequester + infrastructure ----

	@Nullable @Override
	public IGridNode getActionableNode() {
		return node().getNode();
	}

	@Nullable @Override
	public IActionSource getActionSource() {
		return source();
	}

	// ---- persistence ----

	public void save(ValueOutput output) {
		// Each tag is written only when non-empty; load() leaves the current state untouched when
		// a tag is absent.
		if (!skipped.isEmpty()) output.store(TAG_SKIPPED, AEKey.CODEC.listOf(), new ArrayList<>(skipped));
		if (activeCrafts.isEmpty()) return;
		ValueOutput.ValueOutputList list = output.childrenList(TAG_JOBS);
		for (Map.Entry<ICraftingLink, GenericStack> entry : activeCrafts.entrySet()) {
			ValueOutput child = list.addChild();
			entry.getKey().writeToNBT(child.child("Link"));
			child.store("Stack", GenericStack.CODEC, entry.getValue());
		}
	}

	public void load(ValueInput input) {
		input.read(TAG_SKIPPED, AEKey.CODEC.listOf()).ifPresent(keys -> {
			skipped.clear();
			skipped.addAll(keys);
		});
		input.childrenList(TAG_JOBS).ifPresent(list -> {
			activeCrafts.clear();
			for (ValueInput child : list) {
				Optional<GenericStack> stack = child.read("Stack", GenericStack.CODEC);
				// Job entries whose stack can't be read are dropped, and their links are not
				// restored.
				if (stack.isEmpty()) continue;
				// The loaded link is bound back to this requester.
				ICraftingLink link = StorageHelper.loadCraftingLink(child.childOrEmpty("Link"), this);
				activeCrafts.put(link, stack.get());
			}
		});
	}
}
