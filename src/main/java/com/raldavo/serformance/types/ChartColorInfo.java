/*
 * Mutable holder of int colors for chart parts such as bid and ask lines, candles, grid and
 * volume, plus an int type.
 */
package com.raldavo.serformance.types;

@SuppressWarnings("WeakerAccess")
public class ChartColorInfo {
    public int bid;
    public int ask;
    public int stopLevel;
    public int foreground;
    public int bullCandle;
    public int bearCandle;
    public int chartLine;
    public int grid;

    public int volume;
    public int tradeLevels;

    public int chartUp;
    public int chartDown;
    public int type;
}
