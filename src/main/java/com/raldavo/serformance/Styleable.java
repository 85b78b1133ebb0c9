package com.raldavo.serformance;

/**
 * The attribute arrays that the UI kit's views read, under the names they use: R.styleable's.
 */
public final class Styleable {
    public static final int[] CardView = R.styleable.CardView;
    public static final int[] MaterialCheckedView = R.styleable.MaterialCheckedView;
    public static final int[] TextInput = R.styleable.TextInput;

    private Styleable() {
    }
}
