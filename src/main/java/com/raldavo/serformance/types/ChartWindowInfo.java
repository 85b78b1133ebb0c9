/*
 * Read-only wrapper over a string array; a null array counts as empty, and getItem returns null
 * past the end.
 */
package com.raldavo.serformance.types;

public class ChartWindowInfo {

    private final String[] items;

    private ChartWindowInfo(String[] items) {
        this.items = items;
    }

    public int getCount() {
        return items == null ? 0 : items.length;
    }

    public String getItem(int position) {
        return items == null || position >= items.length ? null : items[position];
    }
}
