/*
 * Immutable trading properties of one symbol: id, name, description, digits, calculation, order
 * and trade modes, stop and freeze levels, and margin and session modes. The protected constructor
 * lets subclasses build it; it reads the two MQStrings with toString and does not release them,
 * and toString returns the name.
 */
package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;

/*
 *  Trade symbol structure
 */

public class TradeSymbol {

    public final int id;
    public final String name;
    public final String description;
    public final int digits;
    public final int calcMode;
    public final int orderMode;
    public final int tradeMode;
    public final int stopLevel;
    public final int freezeLevel;
    public final byte marginMode;
    public final byte sessionMode;

    protected TradeSymbol(int _id, MQString _name, MQString _description, byte _marginMode, int _digits, int _calcMode, int _tradeMode, int _stopLevel, byte _sessionMode, int _freezeLevel, int _orderMode) {

        this.id = _id;
        this.digits = _digits;

        this.calcMode = _calcMode;
        this.tradeMode = _tradeMode;
        this.stopLevel = _stopLevel;
        this.sessionMode = _sessionMode;

        this.name = _name.toString();
        this.description = _description.toString();

        this.marginMode = _marginMode;
        this.freezeLevel = _freezeLevel;
        this.orderMode = _orderMode;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
