package com.raldavo.serformance.types;

/*
 *  History totals for the selected period, filled in place by tradeHistoryInfo
 */

public class HistoryInfoRecord {

    public double profit;
    public double credit;
    public double deposit;
    public double withdrawal;
    public double balance;

    /**
     * Digits of the deposit currency.
     */
    public int digits;
}
