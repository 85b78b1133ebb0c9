package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;

public class DemoResultRecord {
    /**
     * Copies both MQString arguments into Strings, so neither may be null.
     */
    private DemoResultRecord(long id, MQString title, MQString description) {
        this.id = id;
        this.title = title.toString();
        this.description = description.toString();
    }
    public final long id;
    public final String title;
    public final String description;
}
