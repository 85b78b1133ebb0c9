/*
 * Adapter for a two-entry spinner that picks an order's expiration mode: entry 0 is
 * good-till-cancelled and entry 1 is a specified time. In the closed view, getView shows the
 * chosen date-time instead of the label once a nonzero time is set, along with an optional change
 * button and a hint. The drop-down rows show only the labels. The setters store display state and
 * call notifyDataSetChanged so the spinner redraws.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;

import java.lang.ref.WeakReference;

public class RecordParamAdapter extends BaseAdapter {

    /**
     * Held weakly so the adapter does not keep the context alive; every view method dereferences
     * it, so the context must still be reachable while the spinner is shown.
     */
    private final WeakReference<Context> contextRef;
    // 0 - good till cancelled, 1 - specified expiration time
    private static final int[] types = {
            0,
            1
    };
    private long expirationTime = 0;
    private boolean showChangeButton = false;
    private View.OnClickListener changeListener = null;

    public RecordParamAdapter(Context outContext) {
        this.contextRef = new WeakReference<Context>(outContext);
    }

    /**
     * Any value other than 0 or 1 falls through to an empty label.
     */
    private String getTimeFlagText(int typeItem) {
        Context context = contextRef.get();

        switch (typeItem) {
            case 0:
                return context.getString(R.string.time_flag_gtc);
            case 1:
                return context.getString(R.string.time_flag_specified);
        }

        return "";
    }

    public void setChangeListener(View.OnClickListener changeListener) {
        // Compared by reference, so passing the same listener again triggers no refresh.
        if (this.changeListener != changeListener) {
            this.changeListener = changeListener;
            notifyDataSetChanged();
        }
    }

    public void setExpirationTime(long expirationTime) {
        // Refreshes on every call, even when the time is unchanged; getView treats 0 as no time
        // set.
        this.expirationTime = expirationTime;
        notifyDataSetChanged();
    }

    public void setShowChangeButton(boolean showChangeButton) {
        if (this.showChangeButton != showChangeButton) {
            this.showChangeButton = showChangeButton;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return types.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) contextRef.get()
                    .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(R.layout.record_param_spinner_dropdown, parent, false);
        }

        // getItem returns the boxed value from types, which is unboxed here to pick the label.
        int type = (int) getItem(position);

        TextView titleView = convertView.findViewById(R.id.param_title);
        if (titleView != null) {
            titleView.setText(getTimeFlagText(type));
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return types[position];
    }

    @Override
    public long getItemId(int position) {
        // The entry's value doubles as its id, so the ids are 0 and 1.
        return types[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = contextRef.get();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(R.layout.record_expiration_type_spinner, parent, false);
        }

        int type = (int) getItem(position);

        TextView titleView = convertView.findViewById(R.id.param_title);
        if (titleView != null) {
            // Example: with expirationTime 0 both entries show their labels; with a nonzero time,
            // entry 1 shows the formatted date-time while entry 0 still shows its label.
            if (expirationTime == 0) {
                titleView.setText(getTimeFlagText(type));
            } else {
                switch (type) {
                    case 1:
                        titleView.setText(ValueFormatter.formatDateTime(expirationTime));
                        break;
                    default:
                        titleView.setText(getTimeFlagText(type));
                        break;
                }
            }
        }

        View changeButton = convertView.findViewById(R.id.expiration_time_change);
        if (changeButton != null) {
            changeButton.setVisibility(showChangeButton ? View.VISIBLE : View.GONE);
            // The listener is attached even when the button is hidden, and it may be null.
            changeButton.setOnClickListener(changeListener);
        }

        TextView hintView = convertView.findViewById(R.id.param_hint);
        if(hintView != null) {
            // The hint is the expiration string followed by a colon.
            hintView.setText(context.getResources().getString(R.string.expiration) + ':');
        }

        return convertView;
    }
}
