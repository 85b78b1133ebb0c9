/*
 * Reports zero parameter fields and returns 0 as the title and type for any position, and names
 * two lines: 0 is Volume up, 1 is Volume down.
 */
package unnamed;

import android.content.Context;

/**
 * Volumes has no input parameters, only its lines.
 */
public class VolumesSettings extends BufferFieldAdapter {

  public VolumesSettings(final Context context) {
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
        return "Volume up";
      case 1:
        return "Volume down";
    }
    // Any other line index, negative or above 1, gets no label.
    return null;
  }
}
