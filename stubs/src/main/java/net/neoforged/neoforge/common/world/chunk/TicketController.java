// Stand-in for NeoForge's chunk ticket controller: a chunk it forces stays loaded until every ticket is released.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class TicketController {
	private final Identifier id;
	@Nullable private final BiConsumer<ServerLevel, TicketHelper> validator;
	/** Level → chunk → block owners holding a ticket. */
	private final Map<ServerLevel, Map<Long, Set<BlockPos>>> tickets = new HashMap<>();

	public TicketController(Identifier id, @Nullable BiConsumer<ServerLevel, TicketHelper> validator) {
		this.id = id;
		this.validator = validator;
	}

	public TicketController(Identifier id) {
		this(id, null);
	}

	public Identifier id() {
		return id;
	}

	/** Adds or removes the owner's ticket for the chunk; a forced chunk not yet loaded loads on the next tick. */
	public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
		long key = ServerLevel.chunkKey(chunkX, chunkZ);
		Map<Long, Set<BlockPos>> byChunk = tickets.computeIfAbsent(level, l -> new HashMap<>());
		if (add) {
			boolean added = byChunk.computeIfAbsent(key, k -> new HashSet<>()).add(owner.immutable());
			level.requestChunkLoad(chunkX, chunkZ);
			return added;
		}
		Set<BlockPos> owners = byChunk.get(key);
		boolean removed = owners != null && owners.remove(owner);
		if (owners != null && owners.isEmpty())
			byChunk.remove(key);
		return removed;
	}

	/** True while any owner holds a ticket for the chunk. */
	public boolean isForced(ServerLevel level, int chunkX, int chunkZ) {
		Map<Long, Set<BlockPos>> byChunk = tickets.get(level);
		return byChunk != null && byChunk.containsKey(ServerLevel.chunkKey(chunkX, chunkZ));
	}

	/** Host side: on level load, hands the tickets saved with the level to the validator. */
	public void validate(ServerLevel level) {
		if (validator == null)
			return;
		Map<Long, Set<BlockPos>> byChunk = tickets.computeIfAbsent(level, l -> new HashMap<>());
		validator.accept(level, new TicketHelper(byChunk));
	}

	/** The tickets of one level, grouped by owner, as the validator sees them. */
	public static final class TicketHelper {
		private final Map<Long, Set<BlockPos>> byChunk;

		TicketHelper(Map<Long, Set<BlockPos>> byChunk) {
			this.byChunk = byChunk;
		}

		public Map<BlockPos, Set<Long>> getBlockTickets() {
			Map<BlockPos, Set<Long>> out = new HashMap<>();
			byChunk.forEach((chunk, owners) -> owners.forEach(owner -> out.computeIfAbsent(owner, o -> new HashSet<>()).add(chunk)));
			return out;
		}

		public void removeAllTickets(BlockPos owner) {
			byChunk.values().forEach(owners -> owners.remove(owner));
			byChunk.values().removeIf(Set::isEmpty);
		}
	}
}
