/*
 * Holds a quote snapshot for one selected symbol: the identity and formatting fields (id, symbol,
 * description, digits, precision, point) are final, while bid, ask, high, low, spread, time and
 * direction are protected so subclasses and classes in this package can change them, and other
 * code reads them only through the getters. The constructor converts both MQStrings with toString
 * and does not release them.
 */
package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;

public class SelectedRecord {

    public final int id;
    public final String symbol;
    public final String description;
    public final byte digits;

    protected double _mBid;
    protected double _mAsk;
    protected double _mHigh;
    protected double _mLow;
    protected int _mSpread;
    protected long _mTime;
    protected byte _mDirection;

    public final double point;
    public final int precision;

    public SelectedRecord(int _id, MQString _symbol, MQString _description, byte _digits, int _precision, double _bid, double _ask, double _high, double _low, int _spread, byte _direction, long _time, double _point) {

        this.id = _id;
        this.symbol = _symbol.toString();
        this.description = _description.toString();
        this.digits = _digits;
        this.precision = _precision;
        this.point = _point;

        this._mBid = _bid;
        this._mAsk = _ask;
        this._mHigh = _high;
        this._mLow = _low;
        this._mSpread = _spread;
        this._mTime = _time;
        this._mDirection = _direction;
    }

    @Override
    public String toString() {
        return symbol;
    }

    public double getAsk() {
        return _mAsk;
    }

    public double getBid() {
        return _mBid;
    }

    public byte getDirection() {
        return _mDirection;
    }

    public double getHigh() {
        return _mHigh;
    }

    public double getLow() {
        return _mLow;
    }

    public int getSpread() {
        return _mSpread;
    }

    public long getTime() {
        return _mTime;
    }

}
