package unnamed;

import android.content.Context;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;
import com.raldavo.serformance.types.IndicatorInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Base of the indicator settings: exposes an indicator's input parameters, held in
 * IndicatorInfo.data, as ParamsAdapter rows, and its lines as IndicatorInfo.graph.
 *
 * Layout of IndicatorInfo.data (the engine's): 4-byte big-endian fields, field n at byte 4 * n, in
 * the order of the indicator's parameters; whole numbers and list choices (index from 0) are ints,
 * real numbers are floats. The price to apply to is IndicatorInfo.apply, not a field. Row n of a
 * settings class is field n, and its apply row, if any, comes last. Fields by indicator:
 * Moving Average, Standard Deviation: period, shift, method (0 simple, 1 exponential, 2 smoothed,
 * 3 linear weighted). Bollinger Bands: period, shift, deviations (float). Envelopes: period, shift,
 * method, deviation % (float). Ichimoku Kinko Hyo: tenkan-sen, kijun-sen, senkou span b, fill (0/1).
 * Parabolic SAR: step (float), maximum (float). MACD, Moving Average of Oscillator: fast EMA, slow
 * EMA, signal SMA. Stochastic Oscillator: %K period, %D period, slowing, method, price field
 * (0 low/high, 1 close/close). Alligator, Gator Oscillator: jaw period, jaw shift, teeth period,
 * teeth shift, lips period, lips shift, method. Force Index: period, method. Average Directional
 * Movement Index, Average True Range, Bears Power, Bulls Power, Commodity Channel Index, DeMarker,
 * Momentum, Relative Strength Index, Relative Vigor Index, Williams' Percent Range, Money Flow
 * Index: period. Accumulation/Distribution, On Balance Volume, Volumes, Accelerator Oscillator,
 * Awesome Oscillator, Fractals, Market Facilitation Index: none.
 */
public abstract class BufferFieldAdapter implements ParamsAdapter.ParamsProvider {

  protected final Context context;

  public BufferFieldAdapter(final Context context) {
    this.context = context;
  }

  /**
   * Stores the value of row pos. value is an Integer, or a Double for type 6 rows.
   */
  protected void writeValue(final int pos, final Object value, final ByteBuffer buffer) {
    final IntBuffer fields = buffer.asIntBuffer();
    ((Buffer) fields).position(pos);
    fields.put(((Number) value).intValue());
  }

  protected int readValue(final int pos, final ByteBuffer buffer) {
    final IntBuffer fields = buffer.asIntBuffer();
    ((Buffer) fields).position(pos);
    return fields.get();
  }

  protected String readText(final int pos, final ByteBuffer buffer) {
    return String.valueOf(readValue(pos, buffer));
  }

  public abstract int getTitleResId(int pos);

  /**
   * Name of line n, shown on its width spinner.
   */
  public String getLabel(final Context context, final int n) {
    return null;
  }

  /**
   * Float field pos, for real-valued parameters.
   */
  protected static void writeFloat(final int pos, final Object value, final ByteBuffer buffer) {
    buffer.putFloat(pos * 4, ((Number) value).floatValue());
  }

  protected static String readFloat(final int pos, final ByteBuffer buffer) {
    return String.valueOf(buffer.getFloat(pos * 4));
  }

  /**
   * Spinner items for a type 5 row; the stored value is the item's index.
   */
  protected MetaTraderSpinner.HintAdapter buildAdapter(final int... items) {
    final MetaTraderSpinner.HintAdapter<String> adapter = new MetaTraderSpinner.HintAdapter<String>(context,
        R.layout.record_param_spinner, R.id.param_title);
    adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
    for (final int item : items) {
      adapter.add(context.getString(item));
    }
    return adapter;
  }

  protected MetaTraderSpinner.HintAdapter buildMethodAdapter() {
    return buildAdapter(R.string.ma_method_simple, R.string.ma_method_exponential, R.string.ma_method_smoothed,
        R.string.ma_method_linear_weighted);
  }

  @Override
  public void setValue(final int position, final Object value, final IndicatorInfo info) {
    writeValue(position, value, ByteBuffer.wrap(info.data));
  }

  @Override
  public int getExtraCount(final IndicatorInfo info) {
    return info.graph.size();
  }

  @Override
  public String getValueText(final int position, final IndicatorInfo info) {
    return readText(position, ByteBuffer.wrap(info.data));
  }

  @Override
  public int getFlag(final int position, final IndicatorInfo info) {
    return readValue(position, ByteBuffer.wrap(info.data));
  }

  @Override
  public int getSelection(final int position, final IndicatorInfo info) {
    return readValue(position, ByteBuffer.wrap(info.data));
  }

  @Override
  public MetaTraderSpinner.HintAdapter getAdapter(final int position) {
    return null;
  }

  @Override
  public int getTitle(final int position) {
    return getTitleResId(position);
  }

  @Override
  public String getWidthLabel(final Context context, final int position) {
    return getLabel(context, position);
  }

  @Override
  public IndicatorInfo.GraphInfo getGraphInfo(final int position, final IndicatorInfo info) {
    if (position < 0 || position >= info.graph.size()) {
      return null;
    }
    return info.graph.get(position);
  }

  @Override
  public void setGraphInfo(final int position, final IndicatorInfo info, final IndicatorInfo.GraphInfo data) {
    final IndicatorInfo.GraphInfo graph = info.graph.get(position);
    if (graph != data) {
      graph.copyFrom(data);
    }
  }
}
