/*
 * Maps eight Gator Oscillator parameter positions, 0 to 7, to titles, field types and a spinner
 * adapter for position 6. getCount, getTitleResId, getType and getAdapter must agree on these
 * indices, and positions outside their listed cases take each method's default.
 */
package unnamed;

import android.content.Context;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;

/**
 * Parameters of Gator Oscillator: jaw period, jaw shift, teeth period, teeth shift, lips period, lips shift, method, price to apply to.
 */
public class GatorOscillatorSettings extends BufferFieldAdapter {

  public GatorOscillatorSettings(final Context context) {
    super(context);
  }

  @Override
  public MetaTraderSpinner.HintAdapter getAdapter(final int position) {
    if (position == 6) {
      return buildMethodAdapter();
    }
    return null;
  }

  @Override
  public int getTitleResId(final int pos) {
    switch (pos) {
      case 0:
        return R.string.jaw_period;
      case 1:
        return R.string.jaw_shift;
      case 2:
        return R.string.teeth_period;
      case 3:
        return R.string.teeth_shift;
      case 4:
        return R.string.lips_period;
      case 5:
        return R.string.lips_shift;
      case 6:
        return R.string.ma_method;
    }
    return R.string.apply_to;
  }

  @Override
  public int getCount() {
    return 8;
  }

  @Override
  public int getType(final int position) {
    // Shifts at 1, 3 and 5 are type 2; the method at 6 is type 5, the position getAdapter serves;
    // the apply-to price at 7 is type 4; periods at 0, 2 and 4 fall to 1.
    switch (position) {
      case 1:
      case 3:
      case 5:
        return 2;
      case 6:
        return 5;
      case 7:
        return 4;
    }
    return 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    switch (n) {
      case 0:
        return "Gator up";
      case 1:
        return "Gator down";
    }
    return null;
  }
}
