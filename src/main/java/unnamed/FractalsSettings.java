/*
 * Describes an indicator to a BufferFieldAdapter-based settings form with zero parameter
 * positions, so count, title and type all return 0.
 */
package unnamed;

import android.content.Context;

/**
 * Fractals has no input parameters, only its lines.
 */
public class FractalsSettings extends BufferFieldAdapter {

  public FractalsSettings(final Context context) {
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
    // Only indices 0 and 1 have labels; any other index falls through to null.
    switch (n) {
      case 0:
        return "Fractal Up";
      case 1:
        return "Fractal Down";
    }
    return null;
  }
}
