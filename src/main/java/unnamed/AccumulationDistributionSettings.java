/*
 * getCount returns 0, so the zero title and type answers stand for no parameter. getLabel names
 * the single output line at index 0 and gives null for any other index.
 */
package unnamed;

import android.content.Context;

/**
 * Accumulation/Distribution has no input parameters, only its lines.
 */
public class AccumulationDistributionSettings extends BufferFieldAdapter {

  public AccumulationDistributionSettings(final Context context) {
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
    return n == 0 ? "A/D" : null;
  }
}
