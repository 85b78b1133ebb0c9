/*
 * Describes DeMarker's single settings row: a whole-number period (type 1) held in int field 0 of
 * IndicatorInfo.data. The line is labelled "DeMarker".
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

/**
 * Parameters of DeMarker: period.
 */
public class DeMarkerSettings extends BufferFieldAdapter {

  public DeMarkerSettings(final Context context) {
    super(context);
  }

  @Override
  public int getTitleResId(final int pos) {
    return R.string.period;
  }

  @Override
  public int getCount() {
    return 1;
  }

  @Override
  public int getType(final int position) {
    return 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "DeMarker" : null;
  }
}
