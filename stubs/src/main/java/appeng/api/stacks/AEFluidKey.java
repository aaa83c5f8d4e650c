// Stand-in for AE2's fluid key; amounts are in mB, two keys are equal when they name the same fluid.
package appeng.api.stacks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public final class AEFluidKey extends AEKey {
	/** Fluids by id, for decoding: the stand-in has no fluid registry, so every fluid a key was made of is kept. */
	private static final Map<String, Fluid> FLUIDS = new ConcurrentHashMap<>(Map.of(Fluids.WATER.getName(), Fluids.WATER));

	private final Fluid fluid;

	private AEFluidKey(Fluid fluid) {
		this.fluid = fluid;
	}

	public static AEFluidKey of(Fluid fluid) {
		FLUIDS.putIfAbsent(fluid.getName(), fluid);
		return new AEFluidKey(fluid);
	}

	@Nullable
	static AEFluidKey byId(String id) {
		Fluid fluid = FLUIDS.get(id);
		return fluid == null ? null : new AEFluidKey(fluid);
	}

	@Override
	String type() {
		return "fluid";
	}

	@Override
	String id() {
		return fluid.getName();
	}

	@Override
	public long getAmountPerUnit() {
		return 1000;
	}

	@Override
	String unitSymbol() {
		return "B";
	}

	/** The name of the fluid's block, e.g. block.minecraft.water. */
	@Override
	public Component getDisplayName() {
		String id = fluid.getName();
		int colon = id.indexOf(':');
		return Component.translatable("block." + (colon < 0 ? "minecraft." + id : id.substring(0, colon) + "." + id.substring(colon + 1)));
	}

	/** The stand-in has no item to show a fluid with. */
	@Override
	public ItemStack wrapForDisplayOrFilter() {
		return ItemStack.EMPTY;
	}

	/** Fluids drop nothing. */
	@Override
	public void addDrops(long amount, List<ItemStack> drops, Level level, BlockPos pos) {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AEFluidKey other && other.fluid == fluid;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(fluid);
	}
}
