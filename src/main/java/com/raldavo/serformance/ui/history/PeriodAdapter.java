/*
 * Lists the five history period choices (today, last week, last month, last 3 months, custom) and
 * tracks which one is selected. The selection is read from Settings under History.Period and saved
 * there, except that the custom choice is never saved. Static helpers compute UTC ranges:
 * endOfTodayUtc marks the end of today, and periodStart steps back from a given end. getView uses
 * these helpers to print each row's date range, or the range stored through setCustomRange for the
 * custom row. Only a weak reference to the Context is kept.
 */
package com.raldavo.serformance.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ValueFormatter;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

public class PeriodAdapter extends BaseAdapter {

    /**
     * Weak, so the adapter does not keep the context alive. getItem throws
     * IllegalArgumentException once the context has been cleared.
     */
    private final WeakReference<Context> contextRef;

    //--- fields ---

    private int selectedIndex;

    /**
     * Both zero means no custom range, and getView then hides the custom row's description.
     */
    private long customFrom = 0;
    private long customTo   = 0;

    //--- constructors ---

    public PeriodAdapter(Context context) {

        this.contextRef = new WeakReference<>(context);
        // Falls back to index 0 (today) when nothing has been stored.
        this.selectedIndex = Settings.getInt("History.Period", 0 /* today */);
    }

    //--- items ---

    private static class PeriodItem {
        public final int iconRes;
        public final int selectedIconRes;
        public final int labelRes;

        public PeriodItem(int i, int selectedI, int l) {

            iconRes = i;
            selectedIconRes = selectedI;
            labelRes = l;
        }
    }

    /**
     * The array index doubles as the selected index, the stored setting and, through periodTypeOf,
     * the period code. Custom must therefore stay at index 4.
     */
    private static final PeriodItem PERIODS[] = {
        new PeriodItem(R.drawable.ic_date,                   R.drawable.ic_menu_period_day,          R.string.today),
        new PeriodItem(R.drawable.ic_period_week,            R.drawable.ic_menu_period_week,         R.string.last_week),
        new PeriodItem(R.drawable.ic_period_month,           R.drawable.ic_menu_period_month,        R.string.last_month),
        new PeriodItem(R.drawable.ic_period_three_months,    R.drawable.ic_menu_period_three_months, R.string.last_3_months),
        new PeriodItem(R.drawable.ic_period_custom,          R.drawable.ic_menu_period_custom,       R.string.custom_period)
    };

    //--- public API ---

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Tablets get the selected-style icon and other devices the plain one.
     */
    public int getSelectedIconRes() {
        PeriodItem p = (PeriodItem) getItem(selectedIndex);
        if (p == null) return R.drawable.ic_date;
        return DisplayUtils.isTablet() ? p.selectedIconRes : p.iconRes;
    }

    /**
     * Truncates until to midnight UTC, then steps back. Week goes back 7 days. Month and 3 months
     * go back that many months and snap to day 1. Any other code, such as 0 for today, keeps
     * midnight of the same day. E.g. an until in mid-month with code 2 gives midnight UTC on day 1
     * of the previous month.
     */
    public static long periodStart(int period, long until) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(until);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        switch (period) {
            case 1: // last week
                c.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 2: // last month
                c.add(Calendar.MONTH, -1);
                c.set(Calendar.DATE, 1);
                break;
            case 3: // last 3 months
                c.add(Calendar.MONTH, -3);
                c.set(Calendar.DATE, 1);
                break;
        }

        return c.getTimeInMillis();
    }

    /**
     * Keeps the current UTC date and sets the time to 23:59:59.000, one second short of the next
     * midnight.
     */
    public static long endOfTodayUtc() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Positions 0..3 map one to one onto period codes. Every other index, negatives included,
     * becomes 4 (custom).
     */
    public static int periodTypeOf(int index) {
        switch (index) {
            case 0: // today
                return 0;

            case 1: // week
                return 1;

            case 2: // month
                return 2;

            case 3: // 3 months
                return 3;

            default: // custom
                return 4;
        }
    }

    protected void setCustomRange(long from, long to) {
        customFrom = from;
        customTo = to;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Custom is not persisted, so a new adapter starts from the last non-custom period.
        if (selectedIndex != 4) Settings.putInt("History.Period", selectedIndex);
    }

    //--- ListAdapter overrides ---

    @Override
    public int getCount() {
        return PERIODS.length;
    }

    @Override
    public Object getItem(int position) {

        Context context = contextRef.get();

        // Throws instead of returning null when the context is gone.
        if ((position < 0) || (position > PERIODS.length) || (context == null)) {
            throw new IllegalArgumentException();
        }

        return PERIODS[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result = convertView;
        Context context = contextRef.get();

        // Inflates a row only when no recycled view is passed in.
        if (result == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.record_period, parent, false);
        }

        if (result == null) {
            return null;
        }

        PeriodItem item = (PeriodItem) getItem(position);
        if (item == null) {
            return null;
        }

        TextView text = result.findViewById(R.id.period_name);
        if (text != null) {
            text.setText(item.labelRes);
        }

        ImageView icon = result.findViewById(R.id.icon);
        if (icon != null) {
            icon.setImageResource(item.selectedIconRes);
        }

        ImageView check = result.findViewById(R.id.check);
        // Only the selected row shows the check mark. Other rows keep its space by using INVISIBLE
        // rather than GONE.
        if (position == selectedIndex) {
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.INVISIBLE);
        }

        TextView description = result.findViewById(R.id.period_description);
        if (description != null) {

            int period = periodTypeOf(position);

            long to;
            long from;
            // Custom uses the stored range. Every other period ends at endOfTodayUtc and starts at
            // periodStart for its code.
            if (period == 4 /* custom */ ) {
                from = customFrom;
                to = customTo;
            } else {
                to = endOfTodayUtc();
                from = periodStart(period, to);
            }
            // Today shows a single date rather than a range.
            if (position == 0 /* today */) {
                description.setText(ValueFormatter.formatDate(to));
                description.setVisibility(View.VISIBLE);
            } else
            if ((from == 0) && (to == 0)) {
                // Hides the description when both ends are zero, as with a custom period that has
                // no range set.
                View v = result.findViewById(R.id.period_description);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            } else {
                description.setText(ValueFormatter.formatDate(from) + " - " + ValueFormatter.formatDate(to));
                description.setVisibility(View.VISIBLE);
            }
        }

        return result;
    }

}
