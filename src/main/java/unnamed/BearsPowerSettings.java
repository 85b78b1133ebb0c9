package unnamed;

import android.content.Context;

/**
 * Parameters of Bears Power: period, price to apply to.
 */
public class BearsPowerSettings extends PeriodPriceSettings {

  public BearsPowerSettings(final Context context) {
    super(context);
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "Bears" : null;
  }
}
