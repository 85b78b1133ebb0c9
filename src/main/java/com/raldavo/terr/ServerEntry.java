package com.raldavo.terr;

/**
 * One access point of the maker's web API. Api tries its entries in turn until one answers; a task
 * builds its request URL from the entry's base.
 */
public class ServerEntry {

    public final String base;

    ServerEntry(String base) {
        this.base = base;
    }
}
