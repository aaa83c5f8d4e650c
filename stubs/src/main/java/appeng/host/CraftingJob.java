// Stand-in for AE2's crafting job running on a CPU, which is also the link its requester holds.
package appeng.host;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.UUID;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public final class CraftingJob implements ICraftingLink {
	private static final String TAG_ID = "jobId";

	final UUID id;
	/** The crafting service running the job; null for a loaded link whose job is gone. */
	@Nullable MeCrafting crafting;
	@Nullable private ICraftingRequester requester;
	@Nullable private final GenericStack output;
	/** Taken from storage at submit; returned on cancel. */
	private final KeyCounter inputs;
	private final KeyCounter surplus;
	private long ticksLeft;
	private boolean done;
	private boolean canceled;

	CraftingJob(UUID id, MeCrafting crafting, @Nullable ICraftingRequester requester, MeCrafting.Plan plan) {
		this.id = id;
		this.crafting = crafting;
		this.requester = requester;
		this.output = plan.finalOutput();
		this.inputs = plan.used();
		this.surplus = plan.surplus();
		this.ticksLeft = Math.max(1, plan.ticks());
	}

	/** A link whose job no longer runs. */
	private CraftingJob(UUID id, ICraftingRequester requester) {
		this.id = id;
		this.requester = requester;
		this.output = null;
		this.inputs = new KeyCounter();
		this.surplus = new KeyCounter();
		this.canceled = true;
	}

	/** Loads a saved link and binds its running job to {@code requester}; a job that is gone reads as canceled. */
	public static CraftingJob load(ValueInput input, ICraftingRequester requester) {
		UUID id;
		try {
			id = UUID.fromString(input.getStringOr(TAG_ID, ""));
		} catch (IllegalArgumentException e) {
			return new CraftingJob(UUID.randomUUID(), requester);
		}
		CraftingJob job = MeGrid.findJob(id);
		if (job == null)
			return new CraftingJob(id, requester);
		job.requester = requester;
		return job;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void cancel() {
		if (done || canceled)
			return;
		canceled = true;
		if (crafting != null) {
			crafting.jobs.remove(id);
			for (Object2LongMap.Entry<AEKey> input : inputs)
				crafting.grid().insert(input.getKey(), input.getLongValue(), Actionable.MODULATE, source());
		}
		if (requester != null)
			requester.jobStateChange(this);
	}

	@Override
	public void writeToNBT(ValueOutput output) {
		output.putString(TAG_ID, id.toString());
	}

	/** One server tick; on the last one the output goes to the requester, the rest into storage. */
	void tick() {
		if (done || canceled || crafting == null || output == null || --ticksLeft > 0)
			return;
		done = true;
		crafting.jobs.remove(id);
		long left = output.amount();
		if (requester != null)
			left -= Math.max(0, Math.min(left, requester.insertCraftedItems(this, output.what(), left, Actionable.MODULATE)));
		MeGrid grid = crafting.grid();
		grid.insert(output.what(), left, Actionable.MODULATE, source());
		for (Object2LongMap.Entry<AEKey> extra : surplus)
			grid.insert(extra.getKey(), extra.getLongValue(), Actionable.MODULATE, source());
		if (requester != null)
			requester.jobStateChange(this);
	}

	private IActionSource source() {
		return requester != null ? IActionSource.ofMachine(requester) : new IActionSource() {};
	}
}
