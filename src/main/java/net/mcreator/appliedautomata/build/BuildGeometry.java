package net.mcreator.appliedautomata.build;

import java.util.Set;

import net.mcreator.appliedautomata.BlueprintParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Where a blueprint's blocks go, and what matches what.
 *
 * <p>A {@link Placement} maps blueprint cells to station-relative positions: a yaw rotation about the
 * horizontal centre of its dimensions, followed by a shift.
 */
public final class BuildGeometry {

    /**
     * Static helpers only; not instantiable.
     */
    private BuildGeometry() {

    }

    /**
     * The dimensions, offset and yaw a blueprint is built with.
     */
    public record Placement(BlockPos dims, BlockPos offset, Rotation rotation) {

        /**
         * Cell column, rotated about the centre of {@link #dims()} then shifted by {@link #offset()}.
         */
        public int relX(int lx, int lz) {
            // Rotation is done in doubles about the corner-based centre of dims. For example, with
            // dims x=4, z=2 and CLOCKWISE_90, cell (0,0) gives relX 3 and relZ -1 before the
            // offset. A .5 result rounds up. That happens under a quarter turn when width and
            // depth differ in parity.
            double dx = lx - dims.getX() / 2.0;
            double dz = lz - dims.getZ() / 2.0;
            double rx = switch (rotation) {
                case NONE -> dx;
                case CLOCKWISE_90 -> -dz;
                case CLOCKWISE_180 -> -dx;
                case COUNTERCLOCKWISE_90 -> dz;
            };
            return (int) Math.round(rx + dims.getX() / 2.0) + offset.getX();
        }

        /**
         * Cell row, rotated about the centre of {@link #dims()} then shifted by {@link #offset()}.
         */
        public int relZ(int lx, int lz) {
            double dx = lx - dims.getX() / 2.0;
            double dz = lz - dims.getZ() / 2.0;
            double rz = switch (rotation) {
                case NONE -> dz;
                case CLOCKWISE_90 -> dx;
                case CLOCKWISE_180 -> -dz;
                case COUNTERCLOCKWISE_90 -> -dx;
            };
            return (int) Math.round(rz + dims.getZ() / 2.0) + offset.getZ();
        }

        /**
         * Cell height, shifted by {@link #offset()}.
         */
        public int relY(int ly) {
            // Height is never rotated; only yaw applies.
            return ly + offset.getY();
        }

        /**
         * Station-relative position of the block holding the cell at blueprint column {@code lx}, height {@code ly} and row {@code lz}.
         */
        public BlockPos relative(int lx, int ly, int lz) {
            return new BlockPos(relX(lx, lz), relY(ly), relZ(lx, lz));
        }

        /**
         * World position of the block holding {@code cell}, for a station at {@code station}, written into {@code out}.
         */
        public BlockPos.MutableBlockPos world(BlueprintParser.Blueprint blueprint, int cell, BlockPos station, BlockPos.MutableBlockPos out) {
            int lx = blueprint.xOf(cell);
            int ly = blueprint.yOf(cell);
            int lz = blueprint.zOf(cell);
            // The result is written into out, so loops over many cells can reuse one position.
            return out.set(station.getX() + relX(lx, lz), station.getY() + relY(ly), station.getZ() + relZ(lx, lz));
        }

        /**
         * {@link #world(BlueprintParser.Blueprint, int, BlockPos, BlockPos.MutableBlockPos)}, as an immutable position.
         */
        public BlockPos world(BlueprintParser.Blueprint blueprint, int cell, BlockPos station) {
            return world(blueprint, cell, station, new BlockPos.MutableBlockPos()).immutable();
        }
    }

    /**
     * Whether this state is the upper half of a two-block-tall block or the head of a bed.
     */
    public static boolean isSecondaryHalf(BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
            return true;
        return state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD;
    }

    /**
     * The cell of the other half of the 2-tall or 2-long block at {@code cell}, or -1.
     */
    public static int partnerCell(BlueprintParser.Blueprint blueprint, int cell, BlockState state) {
        int x = blueprint.xOf(cell);
        int y = blueprint.yOf(cell);
        int z = blueprint.zOf(cell);
        // DOUBLE_BLOCK_HALF is checked first. The lower half pairs with the cell above, the upper
        // half with the cell below.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
            return blueprint.cellOf(x, state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? y + 1 : y - 1, z);
        if (state.hasProperty(BlockStateProperties.BED_PART) && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // A bed's facing points from the foot toward the head.
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // x and z are blueprint cells, so state must be the blueprint's own unrotated state
            // for facing to point at the right neighbour.
            Direction toward = state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT ? facing : facing.getOpposite();
            return blueprint.cellOf(x + toward.getStepX(), y, z + toward.getStepZ());
        }
        return -1;
    }

    /**
     * The partner cell of {@code cell}, if the blueprint's state there names {@code cell} as its own
     * partner; otherwise -1.
     */
    public static int matchingPartner(BlueprintParser.Blueprint blueprint, int cell, BlockState state) {
        int partner = partnerCell(blueprint, cell, state);
        if (partner < 0)
            return -1;
        BlockState partnerState = blueprint.stateAt(partner);
        // Only mutual pairs count. For example, a lower door with another lower door above it
        // gives -1, because the upper one points two cells up, not back.
        return partnerState != null && partnerCell(blueprint, partner, partnerState) == cell ? partner : -1;
    }

    /**
     * {@link BlockState#rotate}, or the state exactly as it came if rotating throws.
     */
    public static BlockState rotate(BlockState state, Rotation rotation) {
        // LinkageError is caught too, so a block whose rotate fails in any way stays unrotated
        // instead of aborting the caller.
        try {
            return state.rotate(rotation);
        } catch (RuntimeException | LinkageError ignored) {
            return state;
        }
    }

    /**
     * Names of properties that may differ between two states without them being considered different
     * parts.
     */
    private static final Set<String> DYNAMIC_PROPERTIES = Set.of(
            "distance", "persistent",
            "power", "powered", "triggered", "enabled", "lit", "open",
            "snowy", "age", "moisture",
            "north", "east", "south", "west", "up", "down",
            "in_wall", "attached", "disarmed", "occupied",
            "waterlogged",
            "stage", "instrument", "tilt",
            "sculk_sensor_phase", "shrieking", "can_summon",
            "bloom", "hatch", "berries",
            "bottom", "extended", "locked",
            "has_record", "has_book", "honey_level", "unstable");

    /**
     * Whether {@code existing} is the same part as {@code wanted}, ignoring the dynamic properties,
     * stair shape and chest type.
     */
    public static boolean matches(BlockState existing, @Nullable BlockState wanted) {
        // Identity is compared first, since equal block states are the same instance.
        if (existing == wanted)
            return true;
        if (wanted == null || existing.getBlock() != wanted.getBlock())
            return false;
        // Only wanted's properties are checked. Extra properties on existing are ignored, and a
        // missing one is a mismatch. Stair shape and chest type are skipped because the world sets
        // them from neighbours.
        for (Property<?> property : wanted.getProperties())
            if (!DYNAMIC_PROPERTIES.contains(property.getName()) && property != BlockStateProperties.STAIRS_SHAPE
                    && property != BlockStateProperties.CHEST_TYPE
                    && (!existing.hasProperty(property) || !existing.getValue(property).equals(wanted.getValue(property))))
                return false;
        return true;
    }
}
