/*
 * Immutable symbol group entry with an id, name and description that can be passed as a
 * Parcelable; the MQString constructor converts both strings and delegates to the String
 * constructor, which CREATOR also uses.
 */
package com.raldavo.serformance.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldavo.serformance.tools.MQString;

/*
 *  Symbol group record
 */

public class SymbolsGroupRecord implements Parcelable {

    public final int id;
    public final String name;
    public final String description;

    @Override
    public String toString() {
        return name;
    }

    private SymbolsGroupRecord(int _id, MQString _name, MQString _description) {
        this(_id, _name.toString(), _description.toString());
    }

    private SymbolsGroupRecord(int _id, String _name, String _description) {

        this.id = _id;
        this.name = _name;
        this.description = _description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id, name, description; createFromParcel reads the same three values in this
        // order, so the two must change together.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
    }

    public static final Creator<SymbolsGroupRecord> CREATOR = new Creator<SymbolsGroupRecord>() {

        @Override
        public SymbolsGroupRecord createFromParcel(Parcel in) {
            return new SymbolsGroupRecord(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public SymbolsGroupRecord[] newArray(int size) {
            return new SymbolsGroupRecord[size];
        }
    };
}
