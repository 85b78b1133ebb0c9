/*
 * Single news item. The isCurrent argument is stored as isRead, the only field that can change
 * after creation.
 */
package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;

public class NewsMessage {

    public NewsMessage(long id, String title, String body, long time, boolean isImportant, boolean isCurrent, int category) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.time = time;
        this.isImportant = isImportant;
        this.isRead = isCurrent;
        this.category = category;
    }

    /**
     * Stores the string form of title and body and keeps null as null, so these fields can be
     * null. Any MQString argument is released only after its text has been copied.
     */
    public NewsMessage(long id, Object title, Object body, long time, boolean isImportant, boolean isCurrent, int category) {
        this.id = id;
        this.title = title == null ? null : title.toString();
        this.body = body == null ? null : body.toString();
        this.time = time;
        this.isImportant = isImportant;
        this.isRead = isCurrent;
        this.category = category;

        if (title != null && title instanceof MQString) {
            ((MQString) title).release();
        }
        if (body != null && body instanceof MQString) {
            ((MQString) body).release();
        }
    }

    public final long id;
    public final String title;
    public final String body;
    public final long time;
    public final boolean isImportant;
    public final int category;
    public boolean isRead;
}
