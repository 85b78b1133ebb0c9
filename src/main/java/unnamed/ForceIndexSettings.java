/*
 * Maps the three Force Index rows: a whole-number period, the method spinner at row 1, and the
 * apply row at row 2. No field is a float, so the base class's int read and write serve every row.
 */
package unnamed;

import android.content.Context;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;

/**
 * Parameters of Force Index: period, method, price to apply to.
 */
public class ForceIndexSettings extends BufferFieldAdapter {

  public ForceIndexSettings(final Context context) {
    super(context);
  }

  @Override
  public MetaTraderSpinner.HintAdapter getAdapter(final int position) {
    if (position == 1) {
      return buildMethodAdapter();
    }
    return null;
  }

  @Override
  public int getTitleResId(final int pos) {
    switch (pos) {
      case 0:
        return R.string.period;
      case 1:
        return R.string.ma_method;
    }
    // Row 2, and any position past it, is the apply row.
    return R.string.apply_to;
  }

  @Override
  public int getCount() {
    return 3;
  }

  @Override
  public int getType(final int position) {
    switch (position) {
      case 1:
        return 5;
      case 2:
        return 4;
    }
    return 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "Force" : null;
  }
}
