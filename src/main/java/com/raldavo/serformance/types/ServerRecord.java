/*
 * Describes one server entry (name, host, region, port, flags, expiry, a 16-byte hash and company)
 * and passes it between Android components as a Parcelable. writeToParcel and CREATOR must keep
 * the same field order, and the hash is carried as a byte array that is set outside the
 * constructor.
 */
package com.raldavo.serformance.types;

import android.os.Parcel;
import android.os.Parcelable;

/*
 *  Server record
 */

public class ServerRecord implements Parcelable {

    public final String name;
    public final String host;
    public final String region;
    public final int port;

    public final byte flags;
    public final long expires;
    public final byte[] hash = new byte[16];
    public final String company;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // The write order here, name, host, region, flags, port, expires, hash, company, is the
        // read order in createFromParcel; changing one side without the other shifts every later
        // field.
        parcel.writeString(this.name);
        parcel.writeString(this.host);
        parcel.writeString(this.region);
        parcel.writeByte(this.flags);
        parcel.writeInt(this.port);
        parcel.writeLong(this.expires);
        parcel.writeByteArray(this.hash);
        parcel.writeString(this.company);
    }

    public static final Parcelable.Creator<ServerRecord> CREATOR = new Parcelable.Creator<ServerRecord>() {

        @Override
        public ServerRecord createFromParcel(Parcel parcel) {

            String _name = parcel.readString();
            String _host = parcel.readString();
            String _region = parcel.readString();
            byte _flags = parcel.readByte();
            int _port = parcel.readInt();
            long _expires = parcel.readLong();
            // readByteArray fills a preallocated array and needs the stored array to have the same
            // length, so the 16 here must match the size of hash; the bytes are copied in after
            // construction because hash is final and the constructor does not take it.
            byte[] _hash = new byte[16];
            parcel.readByteArray(_hash);
            ServerRecord entry = new ServerRecord(_name, _host, _region, _flags, _port, _expires, parcel.readString());
            System.arraycopy(_hash, 0, entry.hash, 0, _hash.length);
            return entry;
        }

        @Override
        public ServerRecord[] newArray(int size) {
            return new ServerRecord[size];
        }
    };

    private ServerRecord(String _name, String _host, String _region, byte _flags, int _port, long _expires, String _description) {

        this.name = _name;
        this.host = _host;
        this.region = _region;
        this.expires = _expires;
        this.port = _port;
        this.flags = _flags;
        this.company = _description;
    }
}
