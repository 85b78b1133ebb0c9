/*
 * Maps five Stochastic Oscillator parameter positions to titles, field types and spinner adapters.
 * Positions 3 and 4 are both type 5, and getAdapter gives 3 the method list and 4 a two-choice
 * price-field list.
 */
package unnamed;

import android.content.Context;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;

/**
 * Parameters of Stochastic Oscillator: k period, d period, slowing, method, price field.
 */
public class StochasticOscillatorSettings extends BufferFieldAdapter {

  public StochasticOscillatorSettings(final Context context) {
    super(context);
  }

  @Override
  public MetaTraderSpinner.HintAdapter getAdapter(final int position) {
    if (position == 3) {
      return buildMethodAdapter();
    }
    if (position == 4) {
      // Two entries, built from the low/high and close/close strings.
      return buildAdapter(R.string.price_field_low_high, R.string.price_field_close_close);
    }
    return null;
  }

  @Override
  public int getTitleResId(final int pos) {
    switch (pos) {
      case 0:
        return R.string.k_period;
      case 1:
        return R.string.d_period;
      case 2:
        return R.string.slowing;
      case 3:
        return R.string.ma_method;
    }
    return R.string.price_field;
  }

  @Override
  public int getCount() {
    return 5;
  }

  @Override
  public int getType(final int position) {
    switch (position) {
      case 3:
      case 4:
        return 5;
    }
    return 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    switch (n) {
      case 0:
        return "Main";
      case 1:
        return "Signal";
    }
    return null;
  }
}
