// Stand-in for AE2's grid crafting service: patterns, plans and running jobs.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface ICraftingService {
	/** True when a pattern of the grid produces {@code what}. */
	boolean isCraftable(AEKey what);

	Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester requester, AEKey what,
			long amount, CalculationStrategy strategy);

	/** Starts a job on a free CPU ({@code cpu} null: any); it takes the plan's inputs from storage. */
	ICraftingSubmitResult submitJob(ICraftingPlan plan, @Nullable ICraftingRequester requester, @Nullable ICraftingCPU cpu,
			boolean prioritizePower, IActionSource source);
}
