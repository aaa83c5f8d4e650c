package net.mcreator.appliedautomata;

import com.mojang.serialization.Dynamic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.mcreator.appliedautomata.security.DroneSecurity;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Parses Minecraft schematic files (.litematic) into a block grid: a palette of BlockStates and
 * a volume the same size as the bounding box of the schematic's regions.
 *
 * <p>The file is parsed asynchronously on a dedicated background thread ({@link #parseAsync}).
 * The volume is stored in a compact form: the unique BlockStates live in
 * {@link Blueprint#palette()} and each cell holds an index into it (or {@link Blueprint#AIR}),
 * instead of a BlockState per position. Past data versions are upgraded to the current version
 * via the DataFixers.
 */
public class BlueprintParser {
	/** Decoded blueprint: palette unique to the file and the cell indices. */
	public record Blueprint(BlockState[] palette, short[] cells, BlockPos dimensions,
			int[] paletteCounts, int blockCount) {
		/** Cell index meaning "air". */
		public static final short AIR = -1;

		public int volume() {
			return cells.length;
		}

		public int sizeX() {
			return dimensions.getX();
		}

		public int sizeY() {
			return dimensions.getY();
		}

		public int sizeZ() {
			return dimensions.getZ();
		}

		/** Returns the BlockState at the cell, or {@code null} if it is air. */
		@Nullable
		public BlockState stateAt(int cell) {
			short index = cells[cell];
			return index < 0 ? null : palette[index];
		}

		/** Coordinates of the cell within the bounding box. */
		public int xOf(int cell) {
			return cell % sizeX();
		}

		public int zOf(int cell) {
			return cell / sizeX() % sizeZ();
		}

		public int yOf(int cell) {
			return cell / (sizeX() * sizeZ());
		}

		/** Flat cell index from bounding-box coordinates, or {@code -1} if out of range. */
		public int cellOf(int x, int y, int z) {
			if (x < 0 || y < 0 || z < 0 || x >= sizeX() || y >= sizeY() || z >= sizeZ())
				return -1;
			// X varies fastest, then Z, then Y. With sizeX 4 and sizeZ 3, (1, 2, 1) maps to
			// (2*3+1)*4+1 = 29. xOf, zOf and yOf reverse this to 1, 1 and 2.
			return (y * sizeZ() + z) * sizeX() + x;
		}
	}

	/** Dedicated daemon thread for schematic parsing. */
	private static final ExecutorService PARSER_THREAD = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Applied Automata schematic parser");
		thread.setDaemon(true);
		return thread;
	});

	/** Maximum accepted regions per file and total palette entries. */
	private static final int MAX_REGIONS = 256;
	private static final int MAX_TOTAL_PALETTE_ENTRIES = 65536;

	/**
	 * Parses the raw bytes of a .litematic file on the background thread and returns the
	 * blueprint. Failures (invalid file, large files…) complete the future exceptionally
	 * with a {@link CompletionException} wrapping an {@link IOException}.
	 */
	public static CompletableFuture<Blueprint> parseAsync(byte[] data) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return parseLitematic(data);
			} catch (IOException e) {
				throw new CompletionException(e);
			}
		}, PARSER_THREAD);
	}

	/**
	 * Extracts a human-readable message from a parsing failure. Unwraps
	 * {@link CompletionException} and {@link ExecutionException} to reach the actual cause,
	 * so the message is "Schematic too large…" instead of a generic "CompletionException".
	 */
	public static String failureMessage(Throwable error) {
		Throwable cause = error;
		// The loop stops at a wrapper with no cause, so its own message is used.
		while ((cause instanceof CompletionException
				|| cause instanceof ExecutionException) && cause.getCause() != null)
			cause = cause.getCause();
		String message = cause.getMessage();
		// Falls back to the exception's class name when there is no message to show.
		return message == null || message.isEmpty() ? cause.getClass().getSimpleName() : message;
	}

	public static Blueprint parseLitematic(Path filePath) throws IOException {
		CompoundTag root = NbtIo.readCompressed(filePath, NbtAccounter.create(DroneSecurity.MAX_BLUEPRINT_NBT_BYTES));
		return parseFromRoot(root);
	}

	public static Blueprint parseLitematic(byte[] data) throws IOException {
		// The 2 MiB cap applies to the compressed bytes. The NbtAccounter quota separately bounds
		// the decoded NBT at 64 MiB.
		if (data.length > DroneSecurity.MAX_BLUEPRINT_BYTES)
			throw new IOException("Schematic file too large");
		try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
			CompoundTag root = NbtIo.readCompressed(bais, NbtAccounter.create(DroneSecurity.MAX_BLUEPRINT_NBT_BYTES));
			return parseFromRoot(root);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new IOException("Invalid schematic: " + e.getMessage(), e);
		}
	}

	/** A region of the file: position and size within the bounding box of the blueprint. */
	private record Region(String name, CompoundTag tag, long minX, long minY, long minZ, int sizeX, int sizeY, int sizeZ) {
		long volume() {
			return (long) sizeX * sizeY * sizeZ;
		}
	}

	/** Validates the root, merges the palettes of all regions into one and unpacks the data. */
	private static Blueprint parseFromRoot(CompoundTag root) throws IOException {
		CompoundTag regionsTag = root.getCompound("Regions").orElse(new CompoundTag());
		if (regionsTag.keySet().size() > MAX_REGIONS)
			throw new IOException("Schematic has too many regions (max " + MAX_REGIONS + ")");

		// 1. Validate the regions and compute the bounding box (long to detect overflows).
		List<Region> regions = new ArrayList<>();
		// Starting from the extreme values means the first region sets the box. If no region is
		// added, these values are never used.
		long minX = Long.MAX_VALUE, minY = Long.MAX_VALUE, minZ = Long.MAX_VALUE;
		long maxX = Long.MIN_VALUE, maxY = Long.MIN_VALUE, maxZ = Long.MIN_VALUE;
		for (String name : regionsTag.keySet()) {
			CompoundTag region = regionsTag.getCompound(name).orElse(null);
			if (region == null)
				continue;
			CompoundTag posTag = region.getCompound("Position").orElse(new CompoundTag());
			CompoundTag sizeTag = region.getCompound("Size").orElse(new CompoundTag());
			long px = posTag.getInt("x").orElse(0), py = posTag.getInt("y").orElse(0), pz = posTag.getInt("z").orElse(0);
			long sx = sizeTag.getInt("x").orElse(0), sy = sizeTag.getInt("y").orElse(0), sz = sizeTag.getInt("z").orElse(0);
			// A zero-size region holds no blocks and is skipped rather than rejected. This also
			// avoids a negative box when computing its far corner.
			if (sx == 0 || sy == 0 || sz == 0)
				continue;
			long ax = Math.abs(sx), ay = Math.abs(sy), az = Math.abs(sz);
			if (ax > DroneSecurity.MAX_BLUEPRINT_DIMENSION || ay > DroneSecurity.MAX_BLUEPRINT_DIMENSION
					|| az > DroneSecurity.MAX_BLUEPRINT_DIMENSION)
				throw new IOException("Schematic too large: " + ax + "x" + ay + "x" + az
						+ " (max " + DroneSecurity.MAX_BLUEPRINT_DIMENSION + " per side)");
			// A negative size extends back from Position, so the minimum corner is position + size
			// + 1. Position 10 with size -3 covers 8..10.
			Region r = new Region(name, region,
					sx < 0 ? px + sx + 1 : px, sy < 0 ? py + sy + 1 : py, sz < 0 ? pz + sz + 1 : pz,
					(int) ax, (int) ay, (int) az);
			regions.add(r);
			minX = Math.min(minX, r.minX());
			maxX = Math.max(maxX, r.minX() + r.sizeX() - 1);
			minY = Math.min(minY, r.minY());
			maxY = Math.max(maxY, r.minY() + r.sizeY() - 1);
			minZ = Math.min(minZ, r.minZ());
			maxZ = Math.max(maxZ, r.minZ() + r.sizeZ() - 1);
		}
		if (regions.isEmpty())
			throw new IOException("The schematic is empty");

		// 2. Bounding box of the blueprint.
		long ex = maxX - minX + 1, ey = maxY - minY + 1, ez = maxZ - minZ + 1;
		if (ex > DroneSecurity.MAX_BLUEPRINT_DIMENSION || ey > DroneSecurity.MAX_BLUEPRINT_DIMENSION
				|| ez > DroneSecurity.MAX_BLUEPRINT_DIMENSION)
			throw new IOException("Schematic too large: " + ex + "x" + ey + "x" + ez
					+ " (max " + DroneSecurity.MAX_BLUEPRINT_DIMENSION + " per side)");
		// Three sides of 256 would allow about 16.7 million cells, so this volume cap is separate
		// from the per-side cap. It also keeps the cells array length within int range.
		if (ex * ey * ez > DroneSecurity.MAX_BLUEPRINT_VOLUME)
			throw new IOException("Schematic volume too large: " + (ex * ey * ez) + " blocks");
		int sizeX = (int) ex, sizeY = (int) ey, sizeZ = (int) ez;
		BlockPos dimensions = new BlockPos(sizeX, sizeY, sizeZ);

		// DataFixer upgrade parameters: only upgrade if the file is from an older data version.
		int dataVersion = root.getInt("MinecraftDataVersion").orElse(-1);
		int currentVersion = SharedConstants.getCurrentVersion().dataVersion().version();
		// A missing version (-1), zero, or a version at or above the current one means no upgrade.
		int upgradeFrom = dataVersion > 0 && dataVersion < currentVersion ? dataVersion : -1;

		// 3. Merge the palettes of all regions into a single palette and unpack the data.
		List<BlockState> palette = new ArrayList<>();
		Map<BlockState, Short> paletteIndex = new HashMap<>();
		Map<CompoundTag, BlockState> stateCache = new HashMap<>();
		int totalEntries = 0;
		short[] cells = new short[(int) (ex * ey * ez)];
		Arrays.fill(cells, Blueprint.AIR);
		for (Region region : regions) {
			Tag tag = region.tag().get("BlockStatePalette");
			ListTag paletteTag = tag instanceof ListTag list ? list : new ListTag();
			if (paletteTag.isEmpty())
				continue;
			if (paletteTag.size() > DroneSecurity.MAX_PALETTE_SIZE)
				throw new IOException("Schematic palette too large");
			totalEntries += paletteTag.size();
			// This counts entries before deduplication, so repeated states across regions still
			// count toward the limit.
			if (totalEntries > MAX_TOTAL_PALETTE_ENTRIES)
				throw new IOException("Schematic palette too large");

			// Per-region palette → merged palette translation table.
			short[] toMerged = new short[paletteTag.size()];
			for (int i = 0; i < paletteTag.size(); i++) {
				CompoundTag stateTag = paletteTag.getCompound(i).orElse(new CompoundTag());
				// Identical palette tags across regions are decoded only once. readState upgrades
				// a copy, so the tag used as the cache key is not modified.
				BlockState state = stateCache.computeIfAbsent(stateTag,
						t -> readState(t, upgradeFrom, currentVersion));
				// Air and unknown block names both resolve to air here. They never enter the
				// merged palette and are mapped to AIR.
				if (state.isAir()) {
					toMerged[i] = Blueprint.AIR;
					continue;
				}
				Short index = paletteIndex.get(state);
				if (index == null) {
					// The cap keeps every merged index well below Short.MAX_VALUE, so indices stay
					// non-negative and never clash with AIR (-1).
					if (palette.size() >= DroneSecurity.MAX_PALETTE_SIZE)
						throw new IOException("Schematic palette too large");
					index = (short) palette.size();
					palette.add(state);
					paletteIndex.put(state, index);
				}
				toMerged[i] = index;
			}
			unpack(region, region.tag().getLongArray("BlockStates").orElse(new long[0]),
					toMerged, cells, (int) (region.minX() - minX), (int) (region.minY() - minY),
					(int) (region.minZ() - minZ), sizeX, sizeZ);
		}

		// Counts per palette entry and total.
		BlockState[] paletteArray = palette.toArray(new BlockState[0]);
		int[] paletteCounts = new int[paletteArray.length];
		int blockCount = 0;
		// Every non-air cell holds an index below palette.size(), so paletteCounts[cell] is in
		// range.
		for (short cell : cells) {
			if (cell >= 0) {
				paletteCounts[cell]++;
				blockCount++;
			}
		}

		return new Blueprint(paletteArray, cells, dimensions, paletteCounts, blockCount);
	}

	/**
	 * Unpacks a region's block data (packed longs) into the bounding box, translating through
	 * the per-region palette → merged palette translation table.
	 */
	private static void unpack(Region region, long[] packed, short[] toMerged, short[] cells,
			int offX, int offY, int offZ, int sizeX, int sizeZ) {
		int paletteSize = toMerged.length;
		// Bits per entry are the bits needed for the largest palette index, never fewer than 2. A
		// palette of 5 needs 3 bits because 5 - 1 = 4 is 100 in binary. A palette of 1 or 2 still
		// uses 2 bits.
		int bitsPerEntry = Math.max(2, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
		long mask = (1L << bitsPerEntry) - 1;
		int rx = region.sizeX(), rz = region.sizeZ();
		long regionVolume = region.volume();

		for (long i = 0; i < regionVolume; i++) {
			long startOffset = i * bitsPerEntry;
			int startArrIndex = (int) (startOffset >> 6);
			int endArrIndex = (int) ((startOffset + bitsPerEntry - 1) >> 6);
			int startBitOffset = (int) (startOffset & 63);
			// If the array is shorter than the region, the rest of the region stays air instead of
			// throwing.
			if (startArrIndex >= packed.length)
				break;
			long index;
			// Entries are packed tightly, so one entry can span two longs. With 3 bits, entry 21
			// starts at bit 63: its low bit comes from packed[0] and its upper two bits come from
			// packed[1], shifted left by 1.
			if (startArrIndex == endArrIndex) {
				index = (packed[startArrIndex] >>> startBitOffset) & mask;
			} else {
				if (endArrIndex >= packed.length)
					break;
				index = ((packed[startArrIndex] >>> startBitOffset) | (packed[endArrIndex] << (64 - startBitOffset))) & mask;
			}
			if (index >= paletteSize)
				continue;
			short merged = toMerged[(int) index];
			// Air never overwrites a cell. Where regions overlap, a later region's non-air block
			// replaces an earlier one.
			if (merged < 0)
				continue; // air

			// Position within the bounding box: index = (y * sizeZ + z) * sizeX + x
			int lx = (int) (i % rx);
			int lz = (int) ((i / rx) % rz);
			int ly = (int) (i / ((long) rx * rz));
			cells[((ly + offY) * sizeZ + (lz + offZ)) * sizeX + (lx + offX)] = merged;
		}
	}

	/**
	 * Reads a BlockState from a palette tag, upgrading it from its original data version
	 * to the current one via DataFixers when necessary.
	 */
	private static BlockState readState(CompoundTag stateTag, int upgradeFrom, int currentVersion) {
		CompoundTag tag = stateTag;
		if (upgradeFrom > 0) {
			try {
				tag = (CompoundTag) DataFixers.getDataFixer().update(
						References.BLOCK_STATE,
						new Dynamic<>(NbtOps.INSTANCE, stateTag.copy()),
						upgradeFrom, currentVersion).getValue();
			} catch (RuntimeException e) {
				// If the upgrade fails, the tag is read as is. An unknown name then falls back to
				// air.
				tag = stateTag;
			}
		}
		String name = tag.getString("Name").orElse("minecraft:air");
		Identifier id = Identifier.tryParse(name);
		if (id == null)
			return Blocks.AIR.defaultBlockState();
		Block block = BuiltInRegistries.BLOCK.get(id).map(r -> r.value()).orElse(Blocks.AIR);
		BlockState state = block.defaultBlockState();
		CompoundTag properties = tag.getCompound("Properties").orElse(null);
		if (properties != null) {
			for (String key : properties.keySet()) {
				state = applyProperty(state, key, properties.getString(key).orElse(""));
			}
		}
		return state;
	}

	private static BlockState applyProperty(BlockState state, String key, String value) {
		Property<?> property = state.getBlock().getStateDefinition().getProperty(key);
		if (property == null)
			return state;
		return applyPropertyValue(state, property, value);
	}

	private static <T extends Comparable<T>> BlockState applyPropertyValue(BlockState state, Property<T> property, String value) {
		// Unknown property names and unparseable values are ignored, so the state keeps its
		// default for that property.
		return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
	}
}
