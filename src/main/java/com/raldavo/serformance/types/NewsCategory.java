/*
 * News category with a name, item count and visibility flag, ordered and compared by name alone.
 */
package com.raldavo.serformance.types;

public class NewsCategory implements Comparable<NewsCategory> {

    public String name;
    public int count = 0;
    public boolean isVisible = false;

    public NewsCategory() {
    }

    public NewsCategory(String name, int count, boolean isVisible) {
        this.name = name;
        this.count = count;
        this.isVisible = isVisible;
    }

    @Override
    public int compareTo(NewsCategory o) {
        // A null name sorts first, and a non-null name against a null one returns 1. Otherwise the
        // names compare lexicographically.
        if (name != null) {
            if (o.name != null) {
                return name.compareTo(o.name);
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two categories are equal when both names are null or the names are equal strings; count
        // and visibility are ignored.
        return obj instanceof NewsCategory && (name == null ? ((NewsCategory) obj).name == null : name.equals(((NewsCategory) obj).name));
    }
}
