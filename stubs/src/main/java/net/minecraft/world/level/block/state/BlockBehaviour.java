// Stand-in for Minecraft's block behaviour base and block properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;

public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	@FunctionalInterface
	public interface StatePredicate {
		boolean test(BlockState state, BlockGetter level, BlockPos pos);
	}

	public static class Properties {
		public float destroyTime;
		public float explosionResistance;
		public boolean requiresCorrectTool;
		public boolean canOcclude = true;
		public boolean replaceable;
		public boolean air;
		public boolean noLoot;
		public SoundType soundType = SoundType.STONE;
		/**
		 * Every block conducts redstone by default here; Minecraft's default tests for a full
		 * collision shape.
		 */
		public StatePredicate isRedstoneConductor = (s, l, p) -> true;

		public static Properties of() {
			return new Properties();
		}

		public Properties sound(SoundType sound) {
			soundType = sound;
			return this;
		}

		public Properties strength(float destroy, float explosion) {
			destroyTime = destroy;
			explosionResistance = explosion;
			return this;
		}

		public Properties strength(float both) {
			return strength(both, both);
		}

		public Properties requiresCorrectToolForDrops() {
			requiresCorrectTool = true;
			return this;
		}

		public Properties noOcclusion() {
			canOcclude = false;
			return this;
		}

		public Properties isRedstoneConductor(StatePredicate predicate) {
			isRedstoneConductor = predicate;
			return this;
		}

		public Properties replaceable() {
			replaceable = true;
			return this;
		}

		public Properties air() {
			air = true;
			// Here air also makes the block replaceable and lootless, unlike Minecraft's air().
			return replaceable().noLootTable();
		}

		public Properties noLootTable() {
			noLoot = true;
			return this;
		}
	}
}
