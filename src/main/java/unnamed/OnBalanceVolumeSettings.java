/*
 * Supplies one parameter field, titled apply-to and of type 4 (the type PeriodPriceSettings gives
 * its apply-to field), and a label for the indicator's single line.
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

/**
 * Parameters of On Balance Volume: price to apply to.
 */
public class OnBalanceVolumeSettings extends BufferFieldAdapter {

  public OnBalanceVolumeSettings(final Context context) {
    super(context);
  }

  @Override
  public int getTitleResId(final int pos) {
    return R.string.apply_to;
  }

  @Override
  public int getCount() {
    return 1;
  }

  @Override
  public int getType(final int position) {
    return 4;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "OBV" : null;
  }
}
