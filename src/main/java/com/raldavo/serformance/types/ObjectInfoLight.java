package com.raldavo.serformance.types;

/**
 * Light version of object info.
 * Containing type and name.
 */
public class ObjectInfoLight {

    public final int type;
    public final String name;

    /**
     * Holds only the type code and name, with no drawing data.
     */
    public ObjectInfoLight(int mType, String mName) {
        this.type = mType;
        this.name = mName;
    }
}
