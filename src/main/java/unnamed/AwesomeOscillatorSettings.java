/*
 * getCount returns 0, so the zero title and type answers stand for no parameter. getLabel names
 * the two output lines by index and gives null past index 1.
 */
package unnamed;

import android.content.Context;

/**
 * Awesome Oscillator has no input parameters, only its lines.
 */
public class AwesomeOscillatorSettings extends BufferFieldAdapter {

  public AwesomeOscillatorSettings(final Context context) {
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
        return "AO up";
      case 1:
        return "AO down";
    }
    return null;
  }
}
