/*
 * Mutable description of a chart indicator: its plotted graphs, horizontal levels, a 256-byte data
 * buffer and calculation options.
 */
package com.raldavo.serformance.types;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused", "PointlessBooleanExpression"})
public class IndicatorInfo {

    @SuppressWarnings("WeakerAccess")
    public static class LevelInfo {
        public double level;
        public int color;
        public int width;
        public int style;
        public String name;

        public LevelInfo(String name, double level, int color, int width, int style) {
            this.name = name;
            this.level = level;
            this.color = color;
            this.width = width;
            this.style = style;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class GraphInfo {
        public String name;
        /**
         * The array is sized to INDICATOR_GRAPHS_COLORS (16) and is final, so colors are copied
         * into it rather than replaced.
         */
        public final int[] colors = new int[INDICATOR_GRAPHS_COLORS];
        public int colorsTotal;
        public int width;
        public int shift;

        /**
         * Copies all 16 color slots, not just colorsTotal of them, and requires a non-null source.
         */
        public void copyFrom(GraphInfo agi) {
            this.name = agi.name;
            this.width = agi.width;
            this.colorsTotal = agi.colorsTotal;
            System.arraycopy(agi.colors, 0, this.colors, 0, this.colors.length);
            this.shift = agi.shift;
        }
    }

    private static final int INDICATOR_GRAPHS_COLORS = 16;

    public final List<GraphInfo> graph = new ArrayList<>();
    public final List<LevelInfo> levels = new ArrayList<>();
    // Preallocated to 256 bytes; this class does not interpret its layout.
    public byte[] data = new byte[256];
    public boolean canCalculateFromPrevious;
    public boolean canCalculateFromBase;
    public int apply;
}
