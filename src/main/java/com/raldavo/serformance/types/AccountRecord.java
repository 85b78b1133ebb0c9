/*
 * Holds one trading account's details as immutable fields and passes them between Android
 * components as a Parcelable. An instance comes either from the private constructor, which
 * converts its MQString arguments to String, or from a Parcel through CREATOR. writeToParcel and
 * the Parcel constructor must list the fields in the same order and with the same types. After the
 * first mismatch, every later field is read from the wrong bytes.
 */
package com.raldavo.serformance.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldavo.serformance.tools.MQString;

public class AccountRecord implements Parcelable {

    public final String login;
    public final long id;
    public final boolean isEnabled;
    public final String server;
    public final long createdTime;
    public final boolean isDemo;
    public final boolean isReal;
    public final String currency;
    public final String company;
    public final short leverage;
    public final double balance;
    public final byte tradeMode;

    @Override
    public String toString() {
        return login;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(login);
        parcel.writeLong(id);
        // Each boolean is sent as one byte, 1 for true and 0 for false, and the reader treats only
        // 1 as true.
        parcel.writeByte((byte) (isEnabled ? 1 : 0));
        parcel.writeString(server);
        parcel.writeLong(createdTime);
        parcel.writeByte((byte) (isDemo ? 1 : 0));
        parcel.writeByte((byte) (isReal ? 1 : 0));
        parcel.writeString(currency);
        parcel.writeString(company);
        // Leverage is widened to int in the parcel and narrowed back to short on read, so any
        // short value, such as 500, comes back unchanged.
        parcel.writeInt(leverage);
        parcel.writeDouble(balance);
        parcel.writeByte(tradeMode);
    }

    public static final Creator<AccountRecord> CREATOR = new Creator<AccountRecord>() {
        @Override
        public AccountRecord createFromParcel(Parcel parcel) {
            return new AccountRecord(parcel);
        }

        @Override
        public AccountRecord[] newArray(int size) {
            return new AccountRecord[size];
        }
    };

    /**
     * Because toString is called on login, currency and company, passing null for any of them
     * throws NullPointerException. Here tradeMode comes before leverage, which differs from the
     * field and parcel order.
     */
    private AccountRecord(MQString login, long id, boolean isEnabled, String server, long createdTime, boolean isDemo, boolean isReal, MQString currency, MQString company, byte tradeMode, short leverage, double balance) {
        this.login = login.toString();
        this.id = id;
        this.isEnabled = isEnabled;
        this.server = server;
        this.createdTime = createdTime;
        this.isDemo = isDemo;
        this.isReal = isReal;
        this.currency = currency.toString();
        this.company = company.toString();
        this.leverage = leverage;
        this.balance = balance;
        this.tradeMode = tradeMode;
    }

    private AccountRecord(Parcel parcel) {
        login = parcel.readString();
        id = parcel.readLong();
        isEnabled = parcel.readByte() == 1;
        server = parcel.readString();
        createdTime = parcel.readLong();
        isDemo = parcel.readByte() == 1;
        isReal = parcel.readByte() == 1;
        currency = parcel.readString();
        company = parcel.readString();
        leverage = (short) parcel.readInt();
        balance = parcel.readDouble();
        tradeMode = parcel.readByte();
    }
}
