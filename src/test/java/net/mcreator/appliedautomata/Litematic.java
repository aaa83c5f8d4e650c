/*
 * Builds .litematic bytes in memory for tests. region() records regions in insertion order,
 * Region.set fills each region's palette and index array, and bytes() writes everything as a
 * gzipped NBT root compound. That compound holds the data version, a padding byte array and one
 * compound per region. writeRegion bit-packs the indices itself, so tests control the exact layout
 * the parser must decode.
 */
package net.mcreator.appliedautomata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** Writes small .litematic files for tests: gzip NBT with regions, palettes and tightly packed block indices. */
public final class Litematic {
	private final int dataVersion;
	/**
	 * LinkedHashMap keeps regions in the order they were added; reusing a name replaces the
	 * earlier region.
	 */
	private final Map<String, Region> regions = new LinkedHashMap<>();
	private byte[] padding = new byte[0];

	public Litematic(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	public Litematic() {
		this(4556);
	}

	/** A file whose only region holds one block, padded to about {@code padding} bytes. */
	public static byte[] oneBlock(String state, int padding) {
		Litematic file = new Litematic().padding(padding);
		file.region("main", 0, 0, 0, 1, 1, 1).set(0, 0, 0, state);
		return file.bytes();
	}

	public static byte[] oneBlock(String state) {
		return oneBlock(state, 0);
	}

	/** Random bytes the file carries in a tag the reader ignores, so that it grows to about that size. */
	public Litematic padding(int bytes) {
		padding = new byte[bytes];
		// Seeding Random with the size makes the padding the same for a given size. Random bytes
		// resist gzip compression, so the file ends up near the requested size.
		new java.util.Random(bytes).nextBytes(padding);
		return this;
	}

	/** Adds a region; a negative size extends back from the position. */
	public Region region(String name, int px, int py, int pz, int sx, int sy, int sz) {
		Region region = new Region(px, py, pz, sx, sy, sz);
		regions.put(name, region);
		return region;
	}

	public static final class Region {
		final int px, py, pz, sx, sy, sz;
		/**
		 * Index 0 is air, so cells that are never set stay air.
		 */
		final List<String> palette = new ArrayList<>(List.of("minecraft:air"));
		final int[] cells;

		Region(int px, int py, int pz, int sx, int sy, int sz) {
			this.px = px;
			this.py = py;
			this.pz = pz;
			this.sx = sx;
			this.sy = sy;
			this.sz = sz;
			// abs makes negative sizes allocate the same number of cells; a -3x1x1 region gets
			// three cells.
			cells = new int[Math.abs(sx * sy * sz)];
		}

		/** Sets the block at region-local (x, y, z); {@code state} is "name" or "name[prop=value,...]". */
		public Region set(int x, int y, int z, String state) {
			// Identical strings share one index; the same state with its properties in another
			// order adds a second palette entry.
			int index = palette.indexOf(state);
			if (index < 0) {
				palette.add(state);
				index = palette.size() - 1;
			}
			// Indices run y-major, then z, then x. In a 3x2x2 region, (x, y, z) = (2, 1, 1) goes
			// to (1*2+1)*3+2 = 11.
			cells[(y * Math.abs(sz) + z) * Math.abs(sx) + x] = index;
			return this;
		}
	}

	public byte[] bytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
				out.writeByte(10);
				out.writeUTF("");
				intTag(out, "MinecraftDataVersion", dataVersion);
				intTag(out, "Version", 6);
				// A byte-array tag the reader ignores, carrying the padding.
				out.writeByte(7);
				out.writeUTF("Padding");
				out.writeInt(padding.length);
				out.write(padding);
				out.writeByte(10);
				out.writeUTF("Regions");
				for (Map.Entry<String, Region> entry : regions.entrySet())
					writeRegion(out, entry.getKey(), entry.getValue());
				// The first end tag closes Regions and the second closes the root compound.
				out.writeByte(0);
				out.writeByte(0);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			// Rethrows the checked IOException unchecked, so tests can call bytes() without
			// handling it.
			throw new IllegalStateException(e);
		}
	}

	private static void writeRegion(DataOutputStream out, String name, Region r) throws IOException {
		out.writeByte(10);
		out.writeUTF(name);
		vector(out, "Position", r.px, r.py, r.pz);
		vector(out, "Size", r.sx, r.sy, r.sz);
		// A list of compounds, one per palette entry, each with a Name. An entry in the form
		// "name[k=v,...]" also gets a Properties compound, split simply on ',' and '='.
		out.writeByte(9);
		out.writeUTF("BlockStatePalette");
		out.writeByte(10);
		out.writeInt(r.palette.size());
		for (String state : r.palette) {
			int bracket = state.indexOf('[');
			stringTag(out, "Name", bracket < 0 ? state : state.substring(0, bracket));
			if (bracket >= 0) {
				out.writeByte(10);
				out.writeUTF("Properties");
				for (String pair : state.substring(bracket + 1, state.length() - 1).split(",")) {
					String[] kv = pair.split("=");
					stringTag(out, kv[0], kv[1]);
				}
				out.writeByte(0);
			}
			out.writeByte(0);
		}
		// At least two bits per index, otherwise just enough for the highest index. A palette of 5
		// has highest index 4, which needs 3 bits; a palette of 2 still gets 2 bits.
		int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(r.palette.size() - 1));
		// Rounds the total bit count up to whole longs; the long cast keeps the product from
		// overflowing int.
		long[] packed = new long[(int) (((long) r.cells.length * bits + 63) / 64)];
		for (int i = 0; i < r.cells.length; i++) {
			long bit = (long) i * bits;
			int word = (int) (bit >> 6), offset = (int) (bit & 63);
			// Bits shifted past bit 63 are lost, so an index crossing the word boundary also
			// writes its high part into the next long. At offset 63, 3 bits put 1 bit here and 2
			// bits into the next word through >>> 1.
			packed[word] |= (long) r.cells[i] << offset;
			if (offset + bits > 64)
				packed[word + 1] |= (long) r.cells[i] >>> (64 - offset);
		}
		out.writeByte(12);
		out.writeUTF("BlockStates");
		out.writeInt(packed.length);
		for (long v : packed)
			out.writeLong(v);
		out.writeByte(0);
	}

	private static void vector(DataOutputStream out, String name, int x, int y, int z) throws IOException {
		out.writeByte(10);
		out.writeUTF(name);
		intTag(out, "x", x);
		intTag(out, "y", y);
		intTag(out, "z", z);
		out.writeByte(0);
	}

	private static void intTag(DataOutputStream out, String name, int value) throws IOException {
		out.writeByte(3);
		out.writeUTF(name);
		out.writeInt(value);
	}

	private static void stringTag(DataOutputStream out, String name, String value) throws IOException {
		out.writeByte(8);
		out.writeUTF(name);
		out.writeUTF(value);
	}
}
