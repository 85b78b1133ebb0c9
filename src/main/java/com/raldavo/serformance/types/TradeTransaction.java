package com.raldavo.serformance.types;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;

/*
 *  Trade transaction: a request sent with tradeTransaction, and the result or requote the
 *  terminal returns with event 2000.
 */

public class TradeTransaction implements Parcelable {

    /**
     * Operation: 0 price request, 64 open instant, 65 open request, 66 open market, 67 place
     * pending, 68 to 70 close instant, request and market, 71 modify, 72 delete pending, 73 close
     * by, 74 multiple close by.
     */
    public int command;
    /**
     * Order type, 0 to 5 as in TradeRecord.typeNameOf.
     */
    public int side;
    public int order;
    public int orderBy;
    public String symbol;
    public String comment;
    public int magic;
    public byte direction;
    public int digits;
    /**
     * Hundredths of a lot, so 100 is 1 lot.
     */
    public int volume;
    public int deviation;
    public double price;
    public double bid;
    public double ask;
    public double stopLoss;
    public double takeProfit;
    public double openPrice;
    public double closePrice;
    public double swap;
    public long expiration;
    public long openTime;

    public TradeTransaction() {
    }

    private TradeTransaction(Parcel in) {
        command = in.readInt();
        side = in.readInt();
        order = in.readInt();
        orderBy = in.readInt();
        symbol = in.readString();
        comment = in.readString();
        magic = in.readInt();
        direction = in.readByte();
        digits = in.readInt();
        volume = in.readInt();
        deviation = in.readInt();
        price = in.readDouble();
        bid = in.readDouble();
        ask = in.readDouble();
        stopLoss = in.readDouble();
        takeProfit = in.readDouble();
        openPrice = in.readDouble();
        closePrice = in.readDouble();
        swap = in.readDouble();
        expiration = in.readLong();
        openTime = in.readLong();
    }

    /**
     * The write order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(command);
        dest.writeInt(side);
        dest.writeInt(order);
        dest.writeInt(orderBy);
        dest.writeString(symbol);
        dest.writeString(comment);
        dest.writeInt(magic);
        dest.writeByte(direction);
        dest.writeInt(digits);
        dest.writeInt(volume);
        dest.writeInt(deviation);
        dest.writeDouble(price);
        dest.writeDouble(bid);
        dest.writeDouble(ask);
        dest.writeDouble(stopLoss);
        dest.writeDouble(takeProfit);
        dest.writeDouble(openPrice);
        dest.writeDouble(closePrice);
        dest.writeDouble(swap);
        dest.writeLong(expiration);
        dest.writeLong(openTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TradeTransaction> CREATOR = new Creator<TradeTransaction>() {
        @Override
        public TradeTransaction createFromParcel(Parcel in) {
            return new TradeTransaction(in);
        }

        @Override
        public TradeTransaction[] newArray(int size) {
            return new TradeTransaction[size];
        }
    };

    /**
     * Trade server return codes. A code without its own text gives the common error.
     */
    public static int getErrorStringId(int retcode) {
        switch (retcode) {
            case 3:
                return R.string.request_invalid;
            case 4:
                return R.string.ret_auth_server_busy;
            case 6:
                return R.string.request_no_connection;
            case 7:
                return R.string.trade_not_enough_rights;
            case 8:
                return R.string.trade_too_frequent;
            case 9:
                return R.string.trade_malfunction;
            case 64:
                return R.string.ret_auth_account_disabled;
            case 65:
                return R.string.error_invalid_account;
            case 128:
                return R.string.trade_timeout;
            case 129:
                return R.string.trade_invalid_price;
            case 130:
                return R.string.trade_invalid_stops;
            case 131:
                return R.string.trade_invalid_volume;
            case 132:
                return R.string.trade_market_closed;
            case 133:
                return R.string.trade_disabled;
            case 134:
                return R.string.trade_no_money;
            case 135:
                return R.string.trade_price_changed;
            case 136:
                return R.string.trade_off_quotes;
            case 137:
                return R.string.trade_broker_busy;
            case 138:
                return R.string.request_requoted;
            case 139:
                return R.string.trade_order_locked;
            case 141:
                return R.string.trade_too_many_requests;
            case 145:
                return R.string.trade_modify_denied;
            case 146:
                return R.string.trade_context_busy;
            case 147:
                return R.string.trade_expiration_denied;
            case 148:
                return R.string.trade_too_many_orders;
            default:
                return R.string.request_common_error;
        }
    }

    public static CharSequence getErrorText(int retcode) {
        return LMAApplication.getContext().getText(getErrorStringId(retcode));
    }

    /**
     * "#order " when the ticket is known, then "type volume symbol at price" as in the order
     * screen's subtitle.
     */
    private static void appendDescription(StringBuilder sb, int order, int side, int volume, String symbol, double price, int digits) {
        if (order > 0)
            sb.append('#').append(order).append(' ');
        sb.append(TradeRecord.typeNameOf(side)).append(' ');
        ValueFormatter.appendVolume(sb, volume, true);
        sb.append(' ').append(symbol);
        if (price != 0) {
            sb.append(" at ");
            ValueFormatter.appendPrice(sb, price, digits, 0);
        }
    }

    /**
     * Appends the stop loss and take profit lines that are set.
     */
    private void appendStops(Activity activity, StringBuilder sb) {
        if (stopLoss != 0) {
            sb.append('\n').append(activity.getString(R.string.sl_trade)).append(": ");
            ValueFormatter.appendPrice(sb, stopLoss, digits, 0);
        }
        if (takeProfit != 0) {
            sb.append('\n').append(activity.getString(R.string.tp_trade)).append(": ");
            ValueFormatter.appendPrice(sb, takeProfit, digits, 0);
        }
    }

    /**
     * Details of a completed operation. result is the TradeTransaction sent with event 2000; any
     * other object gives null.
     */
    public static SpannableStringBuilder getResultInfo(Activity activity, int operation, Object result) {
        if (!(result instanceof TradeTransaction))
            return null;
        TradeTransaction trans = (TradeTransaction) result;
        StringBuilder sb = new StringBuilder();
        appendDescription(sb, trans.order, trans.side, trans.volume, trans.symbol, trans.price, trans.digits);
        // Delete and close leave no stops to report.
        if (operation == 64 || operation == 65 || operation == 66 || operation == 67 || operation == 71)
            trans.appendStops(activity, sb);
        return new SpannableStringBuilder(sb);
    }

    /**
     * One line naming what was done, e.g. "Position #123 closed".
     */
    public static String getResultMessage(Activity activity, int operation, Object result) {
        int order = (result instanceof TradeTransaction) ? ((TradeTransaction) result).order : 0;
        switch (operation) {
            case 64:
            case 65:
            case 66:
                return activity.getString(R.string.trade_done_open, order);
            case 67:
                return activity.getString(R.string.trade_done_place, order);
            case 68:
            case 69:
            case 70:
            case 73:
            case 74:
                return activity.getString(R.string.trade_done_close, order);
            case 71:
                return activity.getString(R.string.trade_done_modify, order);
            case 72:
                return activity.getString(R.string.trade_done_delete, order);
            default:
                return activity.getString(R.string.trade_done);
        }
    }

    /**
     * The request as it is sent: the operation name, then the position it works on (the existing
     * record when there is one) and the requested price and stops.
     */
    public CharSequence getRequestInfo(Activity activity, TradeRecord record) {
        StringBuilder sb = new StringBuilder();
        switch (command) {
            case 68:
            case 69:
            case 70:
                sb.append(activity.getString(R.string.close_order));
                break;
            case 71:
                sb.append(activity.getString(R.string.order_modify));
                break;
            case 72:
                sb.append(activity.getString(R.string.order_delete));
                break;
            case 73:
                sb.append(activity.getString(R.string.position_close_by));
                break;
            case 74:
                sb.append(activity.getString(R.string.position_multiple_close_by));
                break;
            default:
                sb.append(activity.getString(R.string.new_order));
                break;
        }
        sb.append('\n');
        // TradeRecord keeps the symbol in comment, the volume in magic and the digits in
        // direction.
        if (record != null)
            appendDescription(sb, record.ticket, record.type, record.magic, record.comment, price, record.direction);
        else
            appendDescription(sb, order, side, volume, symbol, price, digits);
        appendStops(activity, sb);
        return sb.toString();
    }

    /**
     * "type volume symbol", the requote dialog's title.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendDescription(sb, 0, side, volume, symbol, 0, digits);
        return sb.toString();
    }
}
