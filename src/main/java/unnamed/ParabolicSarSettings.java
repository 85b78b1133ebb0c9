/*
 * Gives Parabolic SAR two parameter positions, step and maximum, both of type 6. It overrides the
 * buffer write and read so that those two positions go through the float helpers, while any other
 * position keeps the base behaviour.
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

import java.nio.ByteBuffer;

/**
 * Parameters of Parabolic SAR: step, maximum.
 */
public class ParabolicSarSettings extends BufferFieldAdapter {

  public ParabolicSarSettings(final Context context) {
    super(context);
  }

  @Override
  protected void writeValue(final int pos, final Object value, final ByteBuffer buffer) {
    // writeValue and readText test the same two positions, so a value written as a float is read
    // back as one.
    if (pos == 0 || pos == 1) {
      writeFloat(pos, value, buffer);
    } else {
      super.writeValue(pos, value, buffer);
    }
  }

  @Override
  protected String readText(final int pos, final ByteBuffer buffer) {
    return pos == 0 || pos == 1 ? readFloat(pos, buffer) : super.readText(pos, buffer);
  }

  @Override
  public int getTitleResId(final int pos) {
    switch (pos) {
      case 0:
        return R.string.step;
    }
    return R.string.maximum;
  }

  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public int getType(final int position) {
    return 6;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    return n == 0 ? "SAR" : null;
  }
}
