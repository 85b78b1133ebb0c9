/*
 * Lists Bollinger Bands' four parameters by position: period, shift, deviations and applied price,
 * typed 1, 2, 6 and 4. Deviations at position 2 is the one value written and read as a float;
 * every other position goes through the base class handling.
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

import java.nio.ByteBuffer;

/**
 * Parameters of Bollinger Bands: period, shift, deviations, price to apply to.
 */
public class BollingerBandsSettings extends BufferFieldAdapter {

  public BollingerBandsSettings(final Context context) {
    super(context);
  }

  @Override
  protected void writeValue(final int pos, final Object value, final ByteBuffer buffer) {
    if (pos == 2) {
      writeFloat(pos, value, buffer);
    } else {
      super.writeValue(pos, value, buffer);
    }
  }

  @Override
  protected String readText(final int pos, final ByteBuffer buffer) {
    // readText mirrors writeValue, so a value written as a float at position 2 is read back as
    // one.
    return pos == 2 ? readFloat(pos, buffer) : super.readText(pos, buffer);
  }

  @Override
  public int getTitleResId(final int pos) {
    switch (pos) {
      case 0:
        return R.string.period;
      case 1:
        return R.string.shift;
      case 2:
        return R.string.deviations;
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
      case 1:
        return 2;
      case 2:
        return 6;
      case 3:
        return 4;
    }
    return 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "Bands" : null;
  }
}
