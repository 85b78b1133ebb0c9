package com.raldavo.serformance.types;

/*
 *  Open positions and orders of one symbol, filled in place by tradeGetProfit
 */

public class SelectedInfo {

    /**
     * False until the terminal has filled the other fields.
     */
    public boolean valid;
    public int positions;
    public int orders;
    public double profit;
}
