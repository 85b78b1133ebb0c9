package unnamed;

import android.content.Context;

/**
 * Parameters of Momentum: period, price to apply to.
 */
public class MomentumSettings extends PeriodPriceSettings {

  public MomentumSettings(final Context context) {
    super(context);
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "Momentum" : null;
  }
}
