/*
 * Checks the .litematic reader end to end. Each test writes a file with the Litematic helper and
 * runs it through BlueprintParser.parseAsync. It then inspects either the returned Blueprint's
 * size, palette and cells, or the message failureMessage takes from the CompletionException. The
 * cases cover paired blocks, multi-bit index packing, merged regions, the data fixer and the
 * refusals the parser reports.
 */
package net.mcreator.appliedautomata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.zip.GZIPOutputStream;

import net.mcreator.appliedautomata.BlueprintParser.Blueprint;
import net.mcreator.appliedautomata.build.BuildGeometry;
import net.minecraft.core.Direction;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.Test;

/** Job 5: reading a .litematic into a block grid, and the limits it refuses. */
class BlueprintParserTest {
	/**
	 * join() blocks the test thread until the background parse finishes, and rethrows a parser
	 * error wrapped in a CompletionException.
	 */
	private static Blueprint parse(byte[] file) {
		return BlueprintParser.parseAsync(file).join();
	}

	/**
	 * Expects the parse to fail and returns the text that failureMessage pulls out of the
	 * CompletionException.
	 */
	private static String failure(byte[] file) {
		return BlueprintParser.failureMessage(assertThrows(CompletionException.class, () -> parse(file)));
	}

	@Test
	void oneRegionWithPairsSlabsStairsAndAnUnknownBlock() {
		Litematic file = new Litematic();
		// The single region is 3x2x2 at (5, 0, 5), and the blueprint's box is that region. So
		// cellOf takes the same region-local coordinates passed to set.
		file.region("house", 5, 0, 5, 3, 2, 2)
				.set(0, 0, 0, "minecraft:oak_door[facing=north,half=lower,hinge=left]")
				.set(0, 1, 0, "minecraft:oak_door[facing=north,half=upper,hinge=left]")
				.set(1, 0, 1, "minecraft:red_bed[facing=north,part=foot]")
				.set(1, 0, 0, "minecraft:red_bed[facing=north,part=head]")
				.set(2, 0, 0, "minecraft:oak_slab[type=double]")
				.set(2, 1, 1, "minecraft:oak_stairs[facing=east]")
				.set(2, 0, 1, "minecraft:no_such_block");
		Blueprint bp = parse(file.bytes());
		assertEquals(3, bp.sizeX());
		assertEquals(2, bp.sizeY());
		assertEquals(2, bp.sizeZ());
		// Seven cells are set, but air and the unknown id are left out of both the count and the
		// palette. That leaves six distinct known states: two door halves, two bed parts, the slab
		// and the stairs.
		assertEquals(6, bp.blockCount());
		assertEquals(6, bp.palette().length);
		int doorLower = bp.cellOf(0, 0, 0), doorUpper = bp.cellOf(0, 1, 0);
		assertEquals(DoubleBlockHalf.UPPER, bp.stateAt(doorUpper).getValue(BlockStateProperties.DOUBLE_BLOCK_HALF));
		// matchingPartner pairs the lower door half with the cell above it, and the bed foot at z
		// 1 with its head one cell north at z 0.
		assertEquals(doorUpper, BuildGeometry.matchingPartner(bp, doorLower, bp.stateAt(doorLower)));
		int foot = bp.cellOf(1, 0, 1);
		assertEquals(bp.cellOf(1, 0, 0), BuildGeometry.matchingPartner(bp, foot, bp.stateAt(foot)));
		assertEquals(SlabType.DOUBLE, bp.stateAt(bp.cellOf(2, 0, 0)).getValue(BlockStateProperties.SLAB_TYPE));
		assertEquals(Direction.EAST, bp.stateAt(bp.cellOf(2, 1, 1)).getValue(BlockStateProperties.HORIZONTAL_FACING));
		// An unknown block id leaves its cell empty instead of failing the whole parse.
		assertNull(bp.stateAt(bp.cellOf(2, 0, 1)));
	}

	@Test
	void palettesOfFiveOrMoreUseThreeBitsThatCanSpanTwoLongs() {
		String[] states = {"minecraft:stone", "minecraft:dirt", "minecraft:oak_planks", "minecraft:torch"};
		Litematic file = new Litematic();
		Litematic.Region row = file.region("row", 0, 0, 0, 30, 1, 1);
		for (int x = 0; x < 30; x++)
			row.set(x, 0, 0, states[x % 4]);
		Blueprint bp = parse(file.bytes());
		for (int x = 0; x < 30; x++)
			assertEquals(states[x % 4], "minecraft:" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(bp.stateAt(x).getBlock()).getPath(), "cell " + x);
	}

	@Test
	void overlappingRegionsWithANegativeSizeMergeIntoOneBox() {
		Litematic file = new Litematic();
		file.region("a", 0, 0, 0, 2, 1, 1).set(0, 0, 0, "minecraft:stone").set(1, 0, 0, "minecraft:dirt");
		// A size of -3 from x 3 covers x 1 to 3, so the merged box runs x 0 to 3 (four wide), and
		// b's local x 2 lands on x 3. b's air cells over x 1 and 2 leave a's dirt in place and x 2
		// empty.
		file.region("b", 3, 0, 0, -3, 1, 1).set(2, 0, 0, "minecraft:torch");
		Blueprint bp = parse(file.bytes());
		assertEquals(4, bp.sizeX());
		assertSame(Blocks.STONE, bp.stateAt(0).getBlock());
		assertSame(Blocks.DIRT, bp.stateAt(1).getBlock());
		assertNull(bp.stateAt(2));
		assertSame(Blocks.TORCH, bp.stateAt(3).getBlock());
		// The merged palette holds only stone, dirt and torch.
		assertEquals(3, bp.palette().length);
	}

	@Test
	void anOlderDataVersionGoesThroughTheDataFixer() {
		// The counter is read first, so the assertion shows that this file's older data version
		// made the fixer run, without relying on an absolute count.
		int before = DataFixers.getDataFixer().updates;
		Litematic file = new Litematic(3000);
		file.region("r", 0, 0, 0, 1, 1, 1).set(0, 0, 0, "minecraft:stone");
		BlockState state = parse(file.bytes()).stateAt(0);
		assertSame(Blocks.STONE, state.getBlock());
		assertTrue(DataFixers.getDataFixer().updates > before);
	}

	@Test
	void emptyOversizedTooLongNotGzipAndOverQuotaFilesFailWithTheirMessages() throws IOException {
		// A file with no regions at all is reported as empty.
		assertEquals("The schematic is empty", failure(new Litematic().bytes()));
		Litematic wide = new Litematic();
		wide.region("r", 0, 0, 0, 300, 1, 1);
		// A width of 300 on x exceeds the 256-per-side limit.
		assertEquals("Schematic too large: 300x1x1 (max 256 per side)", failure(wide.bytes()));
		// This buffer is also not gzip, yet it gets the size message, so the length check runs
		// before any decompression.
		assertEquals("Schematic file too large", failure(new byte[2 * 1024 * 1024 + 1]));
		assertEquals("Not in GZIP format", failure("not a schematic".getBytes()));

		// Hand-written NBT: a root compound holding a long array that declares 9,000,000 longs
		// (72,000,000 bytes). It compresses to a small file but goes over the reader's NBT size
		// quota once decompressed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			out.writeByte(10);
			out.writeUTF("");
			out.writeByte(12);
			out.writeUTF("Huge");
			out.writeInt(9_000_000);
			out.write(new byte[72_000_000]);
			out.writeByte(0);
		}
		assertTrue(failure(bytes.toByteArray()).startsWith("Invalid schematic: Tried to read NBT tag that was too big"));
	}
}
