/*
 * Maps four MACD parameter positions to titles and field types: the three periods at 0 to 2 are
 * type 1, and the apply-to price at position 3 is type 4.
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

/**
 * Parameters of MACD: fast ema, slow ema, signal sma, price to apply to.
 */
public class MacdSettings extends BufferFieldAdapter {

  public MacdSettings(final Context context) {
    super(context);
  }

  @Override
  public int getTitleResId(final int pos) {
    switch (pos) {
      case 0:
        return R.string.fast_ema;
      case 1:
        return R.string.slow_ema;
      case 2:
        return R.string.signal_sma;
    }
    return R.string.apply_to;
  }

  @Override
  public int getCount() {
    return 4;
  }

  @Override
  public int getType(final int position) {
    switch (position) {
      case 3:
        return 4;
    }
    return 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    switch (n) {
      case 0:
        return "MACD";
      case 1:
        return "Signal";
    }
    return null;
  }
}
