/*
 * Declares one parameter position for Relative Vigor Index, the period of type 1. getLabel names
 * two output lines, RVI at index 0 and Signal at 1, and returns null for any other index.
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

/**
 * Parameters of Relative Vigor Index: period.
 */
public class RelativeVigorIndexSettings extends BufferFieldAdapter {

  public RelativeVigorIndexSettings(final Context context) {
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
    switch (n) {
      case 0:
        return "RVI";
      case 1:
        return "Signal";
    }
    return null;
  }
}
