/*
 * Holds one trade record: ticket, type, symbol, comment, prices, times and direction are fixed at
 * construction, while currentPrice, swap, commission, profit, margin and volume stay 0.0 until
 * update sets all six together. The enabled flag starts true and only setTradeEnabled changes it.
 * The type code drives both typeNameOf and isPending.
 */
package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.ValueFormatter;

/*
 *  Trade record
 */

public class TradeRecord {

    /**
     * New records start enabled. The MQStrings are converted but not released.
     */
    private TradeRecord(int _ticket, MQString _comment, int _type, MQString _symbol, double _openPrice, double _closePrice, int _magic, long _expires, long closeTime, long openTime, byte direction) {

        this.ticket = _ticket;
        this.magic = _magic;

        this.type = _type;

        this.comment = _comment.toString();
        this.symbol = _symbol.toString();

        this.direction = direction;

        this.openPrice = _openPrice;
        this.closePrice = _closePrice;

        this.expiration = _expires;
        this.closeTime = closeTime;
        this.openTime = openTime;

        this.enabled = true;
    }

    public final int ticket;
    public boolean enabled;
    public final int type;

    public final String comment;
    public final String symbol;

    public final double closePrice;
    public final int magic;
    public final double openPrice;
    public final long expiration;

    public final long closeTime;
    public final long openTime;

    public double currentPrice;
    public double swap;

    public double commission;
    public double profit;
    public double margin;
    public double volume;

    public final byte direction;

    private int getOrder() {
        return ticket;
    }

    private void setTradeEnabled(boolean _enabled) {
        this.enabled = _enabled;
    }

    /**
     * All six live values are replaced in one call, so a caller that wants to change one must pass
     * the current values of the others.
     */
    private void update(double _currentPrice, double _swap, double _commission, double _profit, double _margin, double _volume) {

        this.currentPrice = _currentPrice;
        this.swap = _swap;
        this.commission = _commission;
        this.profit = _profit;
        this.margin = _margin;
        this.volume = _volume;
    }

    public String getTypeName() {
        return typeNameOf(this.type);
    }

    public String formatOpenTime() {
        return ValueFormatter.formatTime(this.openTime);
    }

    /**
     * Maps type codes 0 to 7 to fixed English labels, e.g. 3 gives "sell limit" and 6 gives
     * "balance"; any other code, such as 8 or -1, gives "?".
     */
    public static String typeNameOf(int type) {

        String typeName;

        switch (type) {
            case 0:
                typeName = "buy";
                break;
            case 1:
                typeName = "sell";
                break;
            case 2:
                typeName = "buy limit";
                break;
            case 3:
                typeName = "sell limit";
                break;
            case 4:
                typeName = "buy stop";
                break;
            case 5:
                typeName = "sell stop";
                break;
            case 6:
                typeName = "balance";
                break;
            case 7:
                typeName = "credit";
                break;
            default:
                typeName = "?";
        }

        return typeName;
    }

    /**
     * True for codes 2 to 5, the limit and stop types of typeNameOf; buy and sell (0 and 1) and
     * balance and credit (6 and 7) are not pending.
     */
    public boolean isPending() {
        return this.type >= 2 && this.type <= 5;
    }
}
