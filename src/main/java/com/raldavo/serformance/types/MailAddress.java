/*
 * Immutable pair of a numeric id and a display name.
 */
package com.raldavo.serformance.types;

public class MailAddress {
    public MailAddress(long id, String name) {
        this.id = id;
        this.name = name;
    }
    public final long id;
    public final String name;
}
