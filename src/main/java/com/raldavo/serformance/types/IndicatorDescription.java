package com.raldavo.serformance.types;

/*
 *  An indicator the chart can add, as listed by historyIndicatorsGet
 */

public class IndicatorDescription {

    public String name;
    /**
     * Group index in the indicators list, from 0.
     */
    public int group;

    @Override
    public String toString() {
        return name;
    }
}
