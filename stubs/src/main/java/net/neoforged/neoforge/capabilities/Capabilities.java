// Stand-in for NeoForge's built-in capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;

public final class Capabilities {
	private Capabilities() {
	}

	public static final class Item {
		/**
		 * NeoForge types this capability by its item handler interface, not by
		 * WorldlyContainerWrapper.
		 */
		public static final BlockCapability<WorldlyContainerWrapper, Direction> BLOCK = BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), WorldlyContainerWrapper.class);

		private Item() {
		}
	}
}
