/*
 * getCount returns 0, so the zero title and type answers stand for no parameter. getLabel names
 * the two output lines by index and gives null past index 1.
 */
package unnamed;

import android.content.Context;

/**
 * Accelerator Oscillator has no input parameters, only its lines.
 */
public class AcceleratorOscillatorSettings extends BufferFieldAdapter {

  public AcceleratorOscillatorSettings(final Context context) {
    super(context);
  }

  @Override
  public int getTitleResId(final int pos) {
    return 0;
  }

  @Override
  public int getCount() {
    return 0;
  }

  @Override
  public int getType(final int position) {
    return 0;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    switch (n) {
      case 0:
        return "AC up";
      case 1:
        return "AC down";
    }
    return null;
  }
}
