/*
 * Three ways of handling obstacles, each with a display label and description; next cycles through
 * them in declaration order, and byOrdinal turns a stored ordinal back into a mode.
 */
package net.mcreator.appliedautomata.build;

/**
 * What a build does when something is already standing in a spot it was about to fill.
 */
public enum ObstacleMode {
    STOP("Don't build",
            "If anything is in the way, the build won't start."),
    BUILD_AROUND("Build around them",
            "Spots with something in the way are skipped; everything else gets built."),
    CLEAR("Clear them",
            "Anything in the way is removed first; drops go into the ME network.");

    /**
     * Cached once, since values() returns a new array on every call.
     */
    private static final ObstacleMode[] VALUES = values();

    private final String label;
    private final String description;

    ObstacleMode(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    /**
     * Wraps around: CLEAR has ordinal 2, so (2 + 1) % 3 = 0 gives STOP.
     */
    public ObstacleMode next() {
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    /**
     * Any out-of-range ordinal, such as -1 or 3, falls back to STOP.
     */
    public static ObstacleMode byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : STOP;
    }
}
