/*
 * Immutable trading specification of one symbol: names, currencies, visibility, digits,
 * calculation, execution and trade modes, stop and freeze levels, volume limits and step, contract
 * and tick size, and margin values. The private constructor takes these in an order that differs
 * from the field order, so calls must follow the parameter list, not the field list.
 */
package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;

public class SymbolInfo {

    public final String name;
    public final String description;
    public final String currencyBase;
    public final String currencyProfit;

    public final boolean visible;

    public final int digits;

    public final byte calcMode;
    public final int executionMode;
    public final int tradeMode;
    public final int freezeLevel;
    public final int stopsLevel;

    public final int lotDigits;
    public final double volumeStep;
    public final double volumeMin;
    public final double volumeMax;

    public final boolean tradeAllowed;
    public final boolean hasTrading;

    public final double contractSize;
    public final double tickSize;

    public final double marginInitial;
    public final double marginMaintenance;

    private SymbolInfo(MQString _name, MQString _description, boolean _visible, int _digits, byte _calcMode, int _executionMode, boolean _tradeAllowed, int _freezeLevel, double _marginInitial, double _marginMaintenance,
                       int _stopsLevel, boolean _hasTrading, int _lotDigits, double tickSize, double _contractSize, int tradeMode, double _volumeMax, double _volumeMin, double _volumeStep, String _currencyBase, String _currencyProfit) {

        // Name and description arrive as MQStrings; release is called on both only after their
        // text has been read with toString, while the currencies are already Strings and are
        // stored as given.
        this.name = _name.toString();
        this.description = _description.toString();

        this.lotDigits = _lotDigits;
        this.volumeStep = _volumeStep;
        this.volumeMin = _volumeMin;
        this.volumeMax = _volumeMax;

        this.tradeMode = tradeMode;
        this.contractSize = _contractSize;
        this.tickSize = tickSize;
        this.hasTrading = _hasTrading;

        this.stopsLevel = _stopsLevel;
        this.freezeLevel = _freezeLevel;
        this.tradeAllowed = _tradeAllowed;

        this.executionMode = _executionMode;
        this.visible = _visible;
        this.calcMode = _calcMode;
        this.digits = _digits;

        this.marginInitial = _marginInitial;
        this.marginMaintenance = _marginMaintenance;

        this.currencyBase = _currencyBase;
        this.currencyProfit = _currencyProfit;

        _name.release();
        _description.release();
    }
}
