package net.mcreator.appliedautomata.build;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.BitSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.mcreator.appliedautomata.BlueprintParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A wireframe of a {@link BlueprintParser.Blueprint} at a given placement.
 *
 * <p>Blocks that are not full cubes are drawn with the edges of their own shape; full cubes
 * are drawn as box edges where occupancy changes. Block shapes are read once per palette
 * entry per rotation and reused while only the offset changes.
 *
 * <p>The line list is built on a dedicated single thread. Until a new build finishes,
 * {@link #get} keeps returning the previous wireframe.
 */
public final class Hologram {
    /**
     * The most line segments one wireframe holds. When the full description needs more, a
     * simplified one is drawn instead.
     */
    public static final int MAX_LINES = 250_000;

    /**
     * How much of a structure the wireframe actually draws.
     *
     * <ul>
     *   <li>{@link #FULL} — per-block shapes and full-cube outlines.
     *   <li>{@link #BLOCKS} — every occupied cell treated as a box, with flat seams between
     *       neighbouring cells left out.
     *   <li>{@link #LAYERS} — the simplified description, cut off at the limit.
     * </ul>
     */
    public enum Detail { FULL, BLOCKS, LAYERS }

    /**
     * Line-segment endpoints, three floats per endpoint (x1, y1, z1, x2, y2, z2 …), in
     * coordinates relative to the placement; {@link #min} and {@link #max} bound the
     * rotated structure.
     */
    public record Wireframe(float[] edges, BlockPos min, BlockPos max, Detail detail) {
        public int segmentCount() {
            // Six floats per segment (two endpoints of x, y, z each), so a 12-float array holds 2
            // segments.
            return edges.length / 6;
        }
    }

    /**
     * One thread means builds run one at a time, in the order they were submitted. As a daemon
     * thread, it never keeps the JVM alive on shutdown.
     */
    private static final ExecutorService BUILDER_THREAD =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Applied Automata hologram");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * The read-out shapes plus the rotated palette — cached so a change that only moves the
     * offset never re-reads shapes or re-rotates states.
     */
    private record Source(BlueprintParser.Blueprint blueprint, BuildGeometry.Placement placement,
                           BlockState[] rotated, boolean[] fullCube, float[][] shapeEdges) {}

    /**
     * These fields are read and written only inside get. The builder thread sees only the Source
     * captured for it.
     */
    @Nullable private Source source;
    @Nullable private Wireframe current;
    @Nullable private CompletableFuture<Wireframe> pending;
    private boolean rebuildWanted = false;

    /**
     * Returns the newest finished wireframe, starting a new build when the blueprint, offset
     * or rotation changed; {@code null} until the first build completes. When only the
     * offset changed, the already-read shapes are reused.
     */
    @Nullable
    public Wireframe get(BlueprintParser.Blueprint blueprint, BlockPos offset, Rotation rotation) {
        Source src = source;
        // The blueprint is compared by identity, so a different Blueprint instance with equal
        // content still counts as a change.
        if (src == null || src.blueprint() != blueprint
                || !src.placement().offset().equals(offset) || src.placement().rotation() != rotation) {
            // Rotated states and shape edges depend only on blueprint and rotation. A pure offset
            // change can keep them and swap in the new placement.
            boolean shapesStillValid =
                    src != null && src.blueprint() == blueprint && src.placement().rotation() == rotation;
            BuildGeometry.Placement placement = new BuildGeometry.Placement(blueprint.dimensions(), offset, rotation);
            source = shapesStillValid
                    ? new Source(blueprint, placement, src.rotated(), src.fullCube(), src.shapeEdges())
                    : readShapes(blueprint, placement);
            // This only flags the rebuild. If a build is still running, the next call that finds
            // it done starts one build from the newest source. Any changes made in between
            // collapse into that one build.
            rebuildWanted = true;
        }
        // join on a finished future doesn't block. A failed or cancelled build surfaces here as a
        // RuntimeException.
        if (pending != null && pending.isDone()) {
            try {
                current = pending.join();
            } catch (RuntimeException e) {
                // a failed build keeps the previous wireframe
            }
            pending = null;
        }
        // At most one build is in flight at a time.
        if (rebuildWanted && pending == null) {
            rebuildWanted = false;
            // Copied to a local so the task keeps this source even if the field is replaced before
            // the task runs.
            Source buildFrom = source;
            pending = CompletableFuture.supplyAsync(() -> build(buildFrom), BUILDER_THREAD);
        }
        return current;
    }

    /**
     * Rotates every palette entry and reads its shape edges. Entries whose shape is empty,
     * a full block, or can't be read count as full cubes.
     */
    private static Source readShapes(BlueprintParser.Blueprint blueprint, BuildGeometry.Placement placement) {
        BlockState[] palette = blueprint.palette();
        BlockState[] rotated = new BlockState[palette.length];
        boolean[] fullCube = new boolean[palette.length];
        float[][] shapeEdges = new float[palette.length][];
        for (int p = 0; p < palette.length; p++) {
            rotated[p] = BuildGeometry.rotate(palette[p], placement.rotation());
            // A zero count means no cell uses this entry. Marking it a full cube keeps emit from
            // ever asking for its shape edges.
            if (blueprint.paletteCounts()[p] == 0) {
                fullCube[p] = true; // unused palette entry: its shape is never needed
                continue;
            }
            try {
                // The shape is read against an empty level at the origin, so it can't depend on
                // the blocks around the real spot.
                VoxelShape shape =
                        rotated[p].getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                // An empty shape would draw nothing, so it is drawn as a box instead.
                if (shape.isEmpty() || Block.isShapeFullBlock(shape)) {
                    fullCube[p] = true;
                } else {
                    FloatArrayList edges = new FloatArrayList();
                    shape.forAllEdges((x1, y1, z1, x2, y2, z2) -> {
                        edges.add((float) x1);
                        edges.add((float) y1);
                        edges.add((float) z1);
                        edges.add((float) x2);
                        edges.add((float) y2);
                        edges.add((float) z2);
                    });
                    shapeEdges[p] = edges.toFloatArray();
                }
            } catch (RuntimeException | LinkageError e) {
                fullCube[p] = true;
            }
        }
        return new Source(blueprint, placement, rotated, fullCube, shapeEdges);
    }

    /** The rotated structure's bounding box, indexed from its minimum corner. */
    private record Grid(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
        int index(int x, int y, int z) {
            // The index runs x fastest, then z, then y. With sizeX 4 and sizeZ 3, (1, 2, 2) maps
            // to (2*3+2)*4+1 = 33.
            return (y * sizeZ + z) * sizeX + x;
        }

        boolean has(BitSet occupied, int x, int y, int z) {
            // Cells outside the grid count as empty. Without the check, x = -1 would wrap onto the
            // previous row.
            return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ
                    && occupied.get(index(x, y, z));
        }
    }

    /** Build the placement-relative wireframe (runs off-thread; reads only its own {@code src}). */
    private static Wireframe build(Source src) {
        BlueprintParser.Blueprint blueprint = src.blueprint();
        BuildGeometry.Placement placement = src.placement();
        int sx = blueprint.sizeX(), sy = blueprint.sizeY(), sz = blueprint.sizeZ();

        // rotated bounds, sampled from the box's corner columns, Y straight — rotations
        // never move Y
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Math.max(0, size - 1) keeps a zero-size axis at column 0 instead of -1.
        for (int lx : new int[] {0, Math.max(0, sx - 1)}) {
            for (int lz : new int[] {0, Math.max(0, sz - 1)}) {
                minX = Math.min(minX, placement.relX(lx, lz));
                maxX = Math.max(maxX, placement.relX(lx, lz));
                minZ = Math.min(minZ, placement.relZ(lx, lz));
                maxZ = Math.max(maxZ, placement.relZ(lx, lz));
            }
        }
        int minY = placement.relY(0);
        int maxY = placement.relY(Math.max(0, sy - 1));
        BlockPos min = new BlockPos(minX, minY, minZ);
        BlockPos max = new BlockPos(maxX, maxY, maxZ);
        // An empty blueprint still reports its bounds, with no segments.
        if (blueprint.blockCount() == 0) {
            return new Wireframe(new float[0], min, max, Detail.FULL);
        }

        // Sizes are inclusive: min 0 and max 3 give a size of 4.
        Grid grid = new Grid(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        short[] cells = blueprint.cells();

        // two occupancy maps in grid space:
        //   - cubes: cells holding a full cube, used for the full description;
        //   - solid: every occupied cell, used for the simplified description.
        BitSet cubes = new BitSet();
        BitSet solid = new BitSet();
        for (int cell = 0; cell < cells.length; cell++) {
            short p = cells[cell];
            // A negative palette index marks an empty cell.
            if (p < 0) continue;
            int index = gridIndex(grid, placement, blueprint, cell);
            solid.set(index);
            // Only full cubes go into this map, so in full detail a full cube beside a shaped
            // block draws its edge along that side.
            if (src.fullCube()[p]) cubes.set(index);
        }

        // try the full description first; if it doesn't fit, fall back to the simplified one
        FloatArrayList out = new FloatArrayList();
        if (emit(src, grid, cubes, false, out)) {
            return new Wireframe(out.toFloatArray(), min, max, Detail.FULL);
        }
        // Drops the partial full-detail output before the simplified pass.
        out.clear();
        boolean complete = emit(src, grid, solid, true, out);
        return new Wireframe(out.toFloatArray(), min, max, complete ? Detail.BLOCKS : Detail.LAYERS);
    }

    private static int gridIndex(Grid grid, BuildGeometry.Placement placement,
                                 BlueprintParser.Blueprint blueprint, int cell) {
        int lx = blueprint.xOf(cell), lz = blueprint.zOf(cell);
        return grid.index(
                placement.relX(lx, lz) - grid.minX(),
                placement.relY(blueprint.yOf(cell)) - grid.minY(),
                placement.relZ(lx, lz) - grid.minZ());
    }

    /**
     * Draw the structure's description.
     *
     * <ul>
     *   <li>{@code simplified == false} — every block that isn't a full cube draws its own
     *       shape edges; full cubes draw box edges where occupancy changes.
     *   <li>{@code simplified == true} — every occupied cell is treated as a box, and edges
     *       that lie inside a flat surface between two side-by-side cells are skipped.
     * </ul>
     *
     * @return {@code true} when everything fit inside {@link #MAX_LINES} segments. On
     *         {@code false} {@code out} holds whatever fit, cut to a whole number of
     *         segments.
     */
    private static boolean emit(Source src, Grid grid, BitSet occupied, boolean simplified, FloatArrayList out) {
        BlueprintParser.Blueprint blueprint = src.blueprint();
        BuildGeometry.Placement placement = src.placement();
        short[] cells = blueprint.cells();
        // The limit is counted in floats: 250,000 segments × 6 = 1,500,000.
        int limit = MAX_LINES * 6;
        for (int cell = 0; cell < cells.length; cell++) {
            short p = cells[cell];
            if (p < 0) continue;
            int lx = blueprint.xOf(cell), lz = blueprint.zOf(cell);
            int rx = placement.relX(lx, lz);
            int ry = placement.relY(blueprint.yOf(cell));
            int rz = placement.relZ(lx, lz);
            if (!simplified && !src.fullCube()[p]) {
                float[] edges = src.shapeEdges()[p];
                if (edges != null) {
                    // Shape edges are in block-local units. Each endpoint is shifted to the cell's
                    // placement-relative position.
                    for (int i = 0; i < edges.length; i += 3) {
                        out.add(rx + edges[i]);
                        out.add(ry + edges[i + 1]);
                        out.add(rz + edges[i + 2]);
                    }
                }
            } else {
                // cubeEdges works in grid space, so the grid minimum is subtracted here and added
                // back inside.
                cubeEdges(grid, occupied, rx - grid.minX(), ry - grid.minY(), rz - grid.minZ(), simplified, out);
            }
            // The check runs after each cell, so one cell's edges may overshoot before the trim.
            // The trim keeps only whole segments.
            if (out.size() > limit) {
                out.size(limit - limit % 6);
                return false;
            }
        }
        return true;
    }

    /** The 12 edges of a unit cell at (x,y,z), each drawn where its 4 surrounding cells set it apart. */
    private static void cubeEdges(Grid grid, BitSet occupied, int x, int y, int z,
                                  boolean simplified, FloatArrayList out) {
        // a and b pick which of the four edges parallel to the axis; 0 is the low side and 1 the
        // high side.
        for (int axis = 0; axis < 3; axis++) { // 0 = along X, 1 = along Y, 2 = along Z
            for (int a = 0; a <= 1; a++) {
                for (int b = 0; b <= 1; b++) {
                    // the 4 cells sharing this edge
                    int mask = 0;
                    int count = 0;
                    int owner = -1;
                    for (int i = 0; i <= 1; i++) {
                        for (int j = 0; j <= 1; j++) {
                            int cx, cy, cz;
                            switch (axis) {
                                case 0 -> { cx = x; cy = y + a - 1 + i; cz = z + b - 1 + j; }
                                case 1 -> { cx = x + a - 1 + i; cy = y; cz = z + b - 1 + j; }
                                default -> { cx = x + a - 1 + i; cy = y + b - 1 + j; cz = z; }
                            }
                            // k numbers the four cells around the edge, from 0 to 3.
                            int k = i * 2 + j;
                            if (grid.has(occupied, cx, cy, cz)) {
                                mask |= 1 << k;
                                count++;
                                if (owner < 0) owner = k;
                            }
                        }
                    }
                    // only the first occupied cell around the edge draws it, so a shared edge
                    // is drawn once; an edge enclosed by four occupied cells isn't drawn
                    int self = (1 - a) * 2 + (1 - b);
                    if (owner != self || count == 4) continue;
                    // in simplified mode, an edge between two side-by-side cells lies inside a
                    // flat surface and is skipped; diagonal pairs still draw it
                    boolean diagonal = mask == 0b1001 || mask == 0b0110;
                    if (simplified && count == 2 && !diagonal) continue;
                    float x1, y1, z1;
                    switch (axis) {
                        // Each edge starts at the cell corner offset by a and b on the other two
                        // axes and runs one unit along the axis.
                        case 0 -> { x1 = x; y1 = y + a; z1 = z + b; }
                        case 1 -> { x1 = x + a; y1 = y; z1 = z + b; }
                        default -> { x1 = x + a; y1 = y + b; z1 = z; }
                    }
                    // back from grid space to placement-relative coordinates
                    float ox = grid.minX(), oy = grid.minY(), oz = grid.minZ();
                    out.add(x1 + ox);
                    out.add(y1 + oy);
                    out.add(z1 + oz);
                    out.add(x1 + ox + (axis == 0 ? 1 : 0));
                    out.add(y1 + oy + (axis == 1 ? 1 : 0));
                    out.add(z1 + oz + (axis == 2 ? 1 : 0));
                }
            }
        }
    }
}
