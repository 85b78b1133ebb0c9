package unnamed;

import android.content.Context;

/**
 * Parameters of Average Directional Movement Index: period, price to apply to.
 */
public class AverageDirectionalIndexSettings extends PeriodPriceSettings {

  public AverageDirectionalIndexSettings(final Context context) {
    super(context);
  }

  @Override
  public String getLabel(final Context context, final int n) {
    switch (n) {
      case 0:
        return "ADX";
      case 1:
        return "+DI";
      case 2:
        return "-DI";
    }
    return null;
  }
}
