package unnamed;

import android.content.Context;

/**
 * Parameters of Bulls Power: period, price to apply to.
 */
public class BullsPowerSettings extends PeriodPriceSettings {

  public BullsPowerSettings(final Context context) {
    super(context);
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "Bulls" : null;
  }
}
