// Stand-in for AE2's crafting service: the grid's patterns and CPUs, plans, and running jobs.
package appeng.host;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Plans are worked out at once against what storage holds: inputs come from storage first, then from surplus of
 * earlier crafts, then are crafted themselves when a pattern makes them. A job runs on one CPU for the plan's total
 * ticks, then delivers its output (and any surplus) to the requester and storage.
 */
final class MeCrafting implements ICraftingService {
	/** Patterns nested deeper than this count as missing, which also stops recipe loops. */
	private static final int MAX_DEPTH = 32;

	record Pattern(AEKey output, long amountPerCraft, List<GenericStack> inputs, int ticksPerCraft) {
	}

	/** What a job takes from storage, what it gives back beyond the final output, and how long it runs. */
	record Plan(GenericStack finalOutput, boolean simulation, KeyCounter used, KeyCounter surplus, long ticks)
			implements ICraftingPlan {
	}

	private record SubmitResult(@Nullable ICraftingLink link, @Nullable CraftingSubmitErrorCode errorCode)
			implements ICraftingSubmitResult {
		@Override
		public boolean successful() {
			return errorCode == null;
		}
	}

	private final MeGrid grid;
	final List<Pattern> patterns = new ArrayList<>();
	final Map<UUID, CraftingJob> jobs = new LinkedHashMap<>();
	int cpus;

	MeCrafting(MeGrid grid) {
		this.grid = grid;
	}

	MeGrid grid() {
		return grid;
	}

	@Nullable
	private Pattern patternFor(AEKey what) {
		for (Pattern pattern : patterns)
			if (pattern.output().equals(what))
				return pattern;
		return null;
	}

	@Override
	public boolean isCraftable(AEKey what) {
		return patternFor(what) != null;
	}

	@Override
	public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester requester, AEKey what,
			long amount, CalculationStrategy strategy) {
		return CompletableFuture.completedFuture(plan(what, amount, strategy));
	}

	private Plan plan(AEKey what, long amount, CalculationStrategy strategy) {
		Pattern pattern = patternFor(what);
		if (pattern == null || amount <= 0)
			return new Plan(new GenericStack(what, Math.max(0, amount)), true, new KeyCounter(), new KeyCounter(), 0);
		Planner full = new Planner(pattern, amount);
		if (!full.missing.isEmpty() && strategy == CalculationStrategy.CRAFT_LESS) {
			// The largest amount whose inputs are all there: lo is always feasible, hi never.
			long lo = 0, hi = amount;
			while (hi - lo > 1) {
				long mid = lo + (hi - lo) / 2;
				if (new Planner(pattern, mid).missing.isEmpty())
					lo = mid;
				else
					hi = mid;
			}
			if (lo > 0)
				return new Planner(pattern, lo).toPlan();
		}
		return full.toPlan();
	}

	/** One attempt at crafting {@code amount} of a pattern's output against a copy of storage. */
	private final class Planner {
		private final AEKey output;
		private final long amount;
		private final KeyCounter stock = grid.getCachedInventory();
		private final KeyCounter used = new KeyCounter();
		private final KeyCounter surplus = new KeyCounter();
		private final KeyCounter missing = new KeyCounter();
		private long ticks;

		Planner(Pattern pattern, long amount) {
			this.output = pattern.output();
			this.amount = amount;
			craft(pattern, amount, 0);
		}

		private void need(AEKey what, long amount, int depth) {
			long fromSurplus = Math.min(surplus.get(what), amount);
			surplus.add(what, -fromSurplus);
			amount -= fromSurplus;
			long fromStock = Math.min(stock.get(what), amount);
			stock.add(what, -fromStock);
			used.add(what, fromStock);
			amount -= fromStock;
			if (amount <= 0)
				return;
			Pattern pattern = patternFor(what);
			if (pattern == null || depth >= MAX_DEPTH)
				missing.add(what, amount);
			else
				craft(pattern, amount, depth + 1);
		}

		private void craft(Pattern pattern, long amount, int depth) {
			long crafts = (amount + pattern.amountPerCraft() - 1) / pattern.amountPerCraft();
			for (GenericStack input : pattern.inputs())
				need(input.what(), input.amount() * crafts, depth);
			ticks += crafts * pattern.ticksPerCraft();
			surplus.add(pattern.output(), crafts * pattern.amountPerCraft() - amount);
		}

		Plan toPlan() {
			return new Plan(new GenericStack(output, amount), !missing.isEmpty(), used, surplus, ticks);
		}
	}

	@Override
	public ICraftingSubmitResult submitJob(ICraftingPlan plan, @Nullable ICraftingRequester requester, @Nullable ICraftingCPU cpu,
			boolean prioritizePower, IActionSource source) {
		if (!(plan instanceof Plan p) || p.simulation())
			return new SubmitResult(null, CraftingSubmitErrorCode.MISSING_INGREDIENTS);
		if (jobs.size() >= cpus)
			return new SubmitResult(null, CraftingSubmitErrorCode.NO_CPU_FOUND);
		for (Object2LongMap.Entry<AEKey> input : p.used())
			if (grid.extract(input.getKey(), input.getLongValue(), Actionable.SIMULATE, source) < input.getLongValue())
				return new SubmitResult(null, CraftingSubmitErrorCode.MISSING_INGREDIENTS);
		for (Object2LongMap.Entry<AEKey> input : p.used())
			grid.extract(input.getKey(), input.getLongValue(), Actionable.MODULATE, source);
		CraftingJob job = new CraftingJob(UUID.randomUUID(), this, requester, p);
		jobs.put(job.id, job);
		return new SubmitResult(job, null);
	}

	void tick() {
		for (CraftingJob job : new ArrayList<>(jobs.values()))
			job.tick();
	}

	void absorb(MeCrafting other) {
		for (Pattern pattern : other.patterns)
			if (!patterns.contains(pattern))
				patterns.add(pattern);
		cpus += other.cpus;
		for (CraftingJob job : other.jobs.values()) {
			job.crafting = this;
			jobs.put(job.id, job);
		}
		other.jobs.clear();
	}

	/** The grid is gone: every job stops. */
	void cancelAll() {
		for (CraftingJob job : new ArrayList<>(jobs.values()))
			job.cancel();
	}
}
