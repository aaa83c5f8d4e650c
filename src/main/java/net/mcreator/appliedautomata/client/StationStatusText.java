package net.mcreator.appliedautomata.client;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AmountFormat;

import net.mcreator.appliedautomata.ae2.StationStatus;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Presentation helpers for {@link StationStatus}: a color and short headline
 * for each status, a detail line describing it, and a duration formatter.
 */
public final class StationStatusText {

    /**
     * Colors are ARGB with the alpha byte at 0xFF, so they are fully opaque.
     */
    public static final int RED = 0xFFFF5555;
    public static final int ORANGE = 0xFFFFAA00;
    public static final int YELLOW = 0xFFFFFF55;
    public static final int CYAN = 0xFF40E0FF;
    public static final int GREEN = 0xFF55FF55;
    public static final int GRAY = 0xFFAAAAAA;

    private StationStatusText() {
    }

    /** ARGB color for the given status. */
    public static int color(StationStatus status) {
        // This switch has no default, so a new StationStatus constant fails compilation here and
        // in the other switches until each one covers it.
        return switch (status) {
            case NO_NETWORK, NO_POWER, NO_CHANNEL, CANT_CRAFT -> RED;
            case LOW_POWER, WAITING_ITEMS, NO_CRAFTING_CPU -> ORANGE;
            case CRAFTING -> CYAN;
            case OK -> GREEN;
        };
    }

    /** Short status line for the given status. */
    public static String headline(StationStatus status) {
        return switch (status) {
            case NO_NETWORK -> "NO ME NETWORK";
            case NO_POWER -> "NO POWER";
            case NO_CHANNEL -> "NO CHANNEL";
            case CANT_CRAFT -> "CAN'T CRAFT";
            case LOW_POWER -> "LOW POWER";
            case WAITING_ITEMS -> "WAITING FOR ITEMS";
            case NO_CRAFTING_CPU -> "NO CRAFTING CPU";
            case CRAFTING -> "CRAFTING";
            case OK -> "ONLINE";
        };
    }

    /**
     * Detail line for the given status, or {@code null} when the status is {@code OK}.
     *
     * @param key     the item concerned, or {@code null} when there is none
     *                (shown as {@code "?"})
     * @param amount  the amount concerned; formatted by {@code key} when present,
     *                otherwise printed as a plain number
     */
    @Nullable
    public static Component detail(StationStatus status, @Nullable AEKey key, long amount) {
        Component item = key == null ? Component.literal("?") : key.getDisplayName();
        String count = key == null ? Long.toString(amount) : key.formatAmount(amount, AmountFormat.FULL);
        return switch (status) {
            case NO_NETWORK -> Component.literal("Connect it to an ME network with a cable");
            case NO_POWER -> Component.literal("The ME network has no power");
            case NO_CHANNEL -> Component.literal("Needs a free ME channel");
            // item is a plain Component, so copy() gives a MutableComponent to append to without
            // changing item.
            case CANT_CRAFT -> item.copy().append(Component.literal(": missing ingredients"));
            case LOW_POWER -> Component.literal("Not enough stored AE to fly the drones");
            case WAITING_ITEMS -> Component.literal("Need " + count + " x ").append(item);
            case NO_CRAFTING_CPU -> Component.literal("No free crafting CPU for ").append(item);
            case CRAFTING -> item.copy().append(Component.literal(" x " + count));
            case OK -> null;
        };
    }

    /** Formats a tick count as {@code "3m 12s"}, {@code "45s"} or {@code "2h 05m"}, at least one second. */
    public static String duration(long ticks) {
        // At 20 ticks per second this rounds up to whole seconds and never goes below 1. For
        // example, 0 ticks gives 1s and 3850 ticks gives 193s, shown as 3m 13s.
        long seconds = Math.max(1, (ticks + 19) / 20);
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        // Seconds are zero-padded, so 125 seconds gives 2m 05s.
        if (minutes < 60) return minutes + "m " + String.format("%02d", seconds % 60) + "s";
        long hours = minutes / 60;
        // From an hour up, seconds are dropped. For example, 7500 seconds is 125 minutes, shown as
        // 2h 05m.
        return hours + "h " + String.format("%02d", minutes % 60) + "m";
    }
}
