package ru.allaro.rlrpg.app.util;

/**
 * A fixed cycle of distinct chart colours, as "#RRGGBB" strings for Color.parseColor. The charts
 * pick one by skill id, so a skill keeps its colour.
 */
public class ColorSequence {

    private static final String[] COLORS = {
            "#F44336", // red
            "#2196F3", // blue
            "#4CAF50", // green
            "#FF9800", // orange
            "#9C27B0", // purple
            "#00BCD4", // cyan
            "#FFEB3B", // yellow
            "#795548", // brown
            "#E91E63", // pink
            "#3F51B5", // indigo
            "#8BC34A", // light green
            "#FF5722", // deep orange
            "#673AB7", // deep purple
            "#009688", // teal
            "#FFC107", // amber
            "#607D8B"  // blue grey
    };

    /**
     * Any index works: it wraps around the cycle, negative ones included.
     */
    public static String getColor(int index) {
        int length = COLORS.length;
        return COLORS[((index % length) + length) % length];
    }
}
