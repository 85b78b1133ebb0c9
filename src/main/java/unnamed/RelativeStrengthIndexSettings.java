package unnamed;

import android.content.Context;

/**
 * Parameters of Relative Strength Index: period, price to apply to.
 */
public class RelativeStrengthIndexSettings extends PeriodPriceSettings {

  public RelativeStrengthIndexSettings(final Context context) {
    super(context);
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "RSI" : null;
  }
}
