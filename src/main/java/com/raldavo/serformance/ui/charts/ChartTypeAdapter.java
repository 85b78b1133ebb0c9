/*
 * Backs a list or spinner with seven fixed chart icons: the static table holds drawable ids in
 * display order, getCount and getItem read that table, and getView shows each entry as an
 * ImageView padded by eight scaled-density pixels on every side.
 */
package com.raldavo.serformance.ui.charts;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raldavo.serformance.R;

class ChartTypeAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Read once in the constructor and left at 0 when the Context is null, which makes the padding
     * 0.
     */
    private float density;
    private static int[] iconIds;

    static {
        iconIds = new int[7];
        iconIds[0] = R.drawable.ic_actionbar_new_order;
        iconIds[1] = R.drawable.ic_chart_indicator;
        iconIds[2] = R.drawable.ic_objects_white;
        iconIds[3] = R.drawable.ic_chart_cross;
        iconIds[4] = R.drawable.ic_chart_bars;
        iconIds[5] = R.drawable.ic_chart_candles;
        iconIds[6] = R.drawable.ic_chart_lines;
    }

    public ChartTypeAdapter(Context context) {
        this.context = context;

        if (context == null) return;

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        this.density = metrics.scaledDensity;
    }

    @Override
    public int getCount() {
        return iconIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing; in-range ones give the drawable id
        // boxed as an Integer.
        if (position < 0 || position >= iconIds.length) {
            return null;
        }
        return iconIds[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Create the view or reuse if it can be used

        View view;
        // Only an ImageView can be reused, because the code below casts the view to set its image.
        if (convertView != null && convertView instanceof ImageView) {
            view = convertView;
        } else {
            view = new ImageView(context);
        }

        // Set the view properties

        ((ImageView) view).setImageResource(iconIds[position]);
        // For example, a scaledDensity of 2.0 gives 16 px of padding on each side.
        int padding = (int) (8 * density);
        view.setPadding(padding, padding, padding, padding);

        return view;
    }
}
