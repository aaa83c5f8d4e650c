/*
 * Registers one creative tab, with a translated title and the Drone Station as its icon, that
 * lists the station's block item and the Architect's Wand.
 */
package net.mcreator.appliedautomata.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class AppliedautomataModTabs {
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "appliedautomata");
	/**
	 * The icon and the display-items callback are both lambdas, so the block and item holders are
	 * read only when the tab needs them, after registration.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> APPLIED_AUTOMATICA = REGISTRY.register("applied_automatica",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.appliedautomata.applied_automatica")).icon(() -> new ItemStack(AppliedautomataModBlocks.DRONE_STATION.get()))
					.displayItems((parameters, tabData) -> {
						tabData.accept(AppliedautomataModBlocks.DRONE_STATION.get().asItem());
						tabData.accept(AppliedautomataModItems.ARCHITECTS_WAND.get());
					}).build());
}
