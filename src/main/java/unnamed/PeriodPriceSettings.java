package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

/**
 * Parameters shared by the indicators that take a period and the price to apply to; the
 * subclasses name their lines.
 */
public abstract class PeriodPriceSettings extends BufferFieldAdapter {

  public PeriodPriceSettings(final Context context) {
    super(context);
  }

  @Override
  public int getTitleResId(final int pos) {
    switch (pos) {
      case 0:
        return R.string.period;
    }
    return R.string.apply_to;
  }

  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public int getType(final int position) {
    switch (position) {
      case 1:
        return 4;
    }
    return 1;
  }
}
