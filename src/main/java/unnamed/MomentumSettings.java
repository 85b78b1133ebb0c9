package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

/**
 * Parameters of Momentum: period, price to apply to.
 */
public class MomentumSettings extends BufferFieldAdapter {

  public MomentumSettings(final Context context) {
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

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "Momentum" : null;
  }
}
