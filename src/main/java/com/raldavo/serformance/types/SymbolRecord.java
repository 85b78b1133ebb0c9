/*
 * Immutable list entry for a symbol with id, name, description, path, precision, spread and order
 * modes, and a search mode decoded from an integer code. The three MQStrings are read with
 * toString and not released here.
 */
package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;

/*
 *  Symbol record
 */

public class SymbolRecord {

    public final int id;
    public final String name;
    public final String description;
    public final String path;
    public final int precision;
    public final int spreadMode;
    public final int orderMode;
    public final SearchMode searchMode;

    public enum SearchMode {

        NONE, BY_NAME, BY_DESCRIPTION;

        static SearchMode fromCode(int code) {

            // The code is used as an index into the enum constants: 1 gives BY_NAME, 2 gives
            // BY_DESCRIPTION, and 0, negatives and 3 or more give NONE, so reordering the
            // constants changes how stored codes decode.
            if (code > 0 && code < values().length) {
                return values()[code];
            }

            return NONE;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    private SymbolRecord(int _id, MQString _name, MQString _description, MQString _path, int _precision, int _spreadMode, int _orderMode, int _searchModeCode) {

        this.id = _id;
        this.name = _name.toString();
        this.description = _description.toString();
        this.path = _path.toString();
        this.precision = _precision;
        this.spreadMode = _spreadMode;
        this.orderMode = _orderMode;

        this.searchMode = SearchMode.fromCode(_searchModeCode);
    }
}
