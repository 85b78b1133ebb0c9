/*
 * Maps the five Envelopes rows onto IndicatorInfo.data. These are period (type 1), shift (type 2),
 * the method spinner (type 5, from buildMethodAdapter), the deviation (type 6) and the apply row
 * (type 4) last. The overrides of writeValue and readText send row 3 to the float helpers; every
 * other row goes through the base int read and write.
 */
package unnamed;

import android.content.Context;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;

import java.nio.ByteBuffer;

/**
 * Parameters of Envelopes: period, shift, method, deviation, price to apply to.
 */
public class EnvelopesSettings extends BufferFieldAdapter {

  public EnvelopesSettings(final Context context) {
    super(context);
  }

  @Override
  protected void writeValue(final int pos, final Object value, final ByteBuffer buffer) {
    // Deviation is the float at byte 12; storing it with the int path would write the wrong bits.
    if (pos == 3) {
      writeFloat(pos, value, buffer);
    } else {
      super.writeValue(pos, value, buffer);
    }
  }

  @Override
  protected String readText(final int pos, final ByteBuffer buffer) {
    return pos == 3 ? readFloat(pos, buffer) : super.readText(pos, buffer);
  }

  @Override
  public MetaTraderSpinner.HintAdapter getAdapter(final int position) {
    if (position == 2) {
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
        return R.string.shift;
      case 2:
        return R.string.ma_method;
      case 3:
        return R.string.deviation;
    }
    // Row 4, and any position past it, falls through to apply_to.
    return R.string.apply_to;
  }

  @Override
  public int getCount() {
    return 5;
  }

  @Override
  public int getType(final int position) {
    switch (position) {
      case 1:
        return 2;
      case 2:
        return 5;
      case 3:
        return 6;
      case 4:
        return 4;
    }
    return 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    switch (n) {
      case 0:
        return "Upper";
      case 1:
        return "Lower";
    }
    return null;
  }
}
