package com.raldavo.serformance.types;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raldavo.serformance.R;

import java.nio.ByteBuffer;

/*
 *  Type-specific parameters of a chart object, kept in the raw bytes the terminal stores with it.
 *  The shapes (types 21 to 23) have one parameter, fill, an int at offset 0 that is 0 or 1. The
 *  other types have none; their bytes are kept as they came.
 */

public class ObjectParams {

    private final int type;
    private final ByteBuffer data;

    private ObjectParams(int type, byte[] data) {
        this.type = type;
        this.data = ByteBuffer.wrap(data);
    }

    /**
     * Returns null for null bytes.
     */
    public static ObjectParams fromBytes(int type, byte[] data) {
        if (data == null) {
            return null;
        }
        return new ObjectParams(type, data.clone());
    }

    public byte[] toBytes() {
        return data.array().clone();
    }

    public int getParamCount() {
        return (type >= 21 && type <= 23 && data.capacity() >= 4) ? 1 : 0;
    }

    /**
     * The row for parameter index; the only one is the fill check box, which writes its state
     * back into the bytes.
     */
    public View createParamView(LayoutInflater inflater, ViewGroup parent, int index) {
        View view = inflater.inflate(R.layout.param_check, parent, false);
        TextView title = view.findViewById(R.id.param_title);
        if (title != null) {
            title.setText(R.string.objects_fill);
        }
        CheckBox box = view.findViewById(R.id.check);
        if (box != null) {
            box.setChecked(data.getInt(0) != 0);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    data.putInt(0, checked ? 1 : 0);
                }
            });
        }
        return view;
    }
}
