/*
 * Feeds the fixed list of chart periods, counted in minutes, to a list widget, drawing each one as
 * a square, centered text cell with its formatted label. It also converts period codes such as
 * "H4" to minutes. Item ids equal the minute values, so they are unique.
 */
package com.raldavo.serformance.ui.charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raldavo.anader.ui.RobotoTextView;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.ValueFormatter;

/**
 * Handle period button adapter.
 */
public class PeriodAdapter extends BaseAdapter {

  /**
   * Define existed periods.
   */
  public final static int PERIODS[] = new int[] {1, 5, 15, 30, 60, 240, 1440, 10080, 43200};

  /**
   * Current context.
   */
  private final Context context;

  /**
   * Initialize instance and save source context.
   */
  public PeriodAdapter(Context context) {
    this.context = context;
  }

  /**
   * Matching ignores case, and null or an unknown code gives 0; for example, "h4" becomes "H4",
   * which gives 240.
   */
  public static int periodToMinutes(String desc) {
    if (desc == null)
      return 0;

    switch (desc.toUpperCase()) {
    case "M1": return 1;
    case "M5": return 5;
    case "M15": return 15;
    case "M30": return 30;
    case "H1": return 60;
    case "H4": return 240;
    case "D1": return 1440;
    case "W1": return 10080;
    case "MN": return 43200;
    default: return 0;
    }
  }

  /**
   * Collect periods in array.
   */
  public static int[] getPeriods() {
    // Returns a copy, so callers cannot change the shared table through it.
    return PERIODS.clone();
  }

  @Override
  public int getCount() {
    return PERIODS.length;
  }

  @Override
  public Object getItem(int position) {
    return PERIODS[position];
  }

  @Override
  public long getItemId(int position) {
    return PERIODS[position];
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    StringBuilder label = new StringBuilder();

    try {
      ValueFormatter.appendPeriod(
        label, PERIODS[position]);
    } catch (ArrayIndexOutOfBoundsException ex) {
      // For a bad position the error is logged and the given convertView is returned unchanged,
      // which may be null.
      Journal.add("Charts", "set period filed[" + position + "]");
      return convertView;
    }

    RobotoTextView textView;
    // Only a recycled RobotoTextView is reused; any other view is replaced.
    if ((convertView == null) ||
        !(convertView instanceof RobotoTextView)) {
      textView = new RobotoTextView(context);
    } else {
      textView = (RobotoTextView)convertView;
    }

    textView.setText(label.toString());
    textView.setTextSize(18.0f);

    final Typeface tf = TypefaceCache.getTypeface(3, context);
    textView.setTypeface(tf);

    Resources res = context.getResources();
    textView.setTextColor(res.getColor(R.color.list_header_text));

    /* Initialize the size of one cell. */
    int size = (int)(48.0f * res.getDisplayMetrics().density);
    textView.setWidth(size);
    textView.setHeight(size);

    textView.setGravity(Gravity.CENTER);

    return textView;
  }
}
