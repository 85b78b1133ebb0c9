package com.raldavo.serformance.types;

/*
 *  Account trade summary, filled in place by tradeGetInfo
 */

public class TradeInfoRecord {

    public double balance;
    public double credit;
    public double equity;
    public double margin;
    public double marginFree;
    public double marginLevel;
    public double profit;

    /**
     * Digits of the deposit currency, used for every money value above.
     */
    public int digits;
}
