/*
 * Reads and writes Ichimoku fields as ints in a ByteBuffer and gives each of them a title
 * resource, a label and a type code. The value methods go through an int view, so pos counts ints
 * rather than bytes.
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class IchimokuLabelAdapter extends BufferFieldAdapter {

  public IchimokuLabelAdapter(final Context context) {
    super(context);
  }

  @Override
  protected void writeValue(final int pos, final Object value, final ByteBuffer buffer) {
    // The int view starts at the byte buffer's current position, and pos is an int index from
    // there, so pos 2 is byte 8 past it.
    final IntBuffer fields = buffer.asIntBuffer();
    ((Buffer) fields).position(pos);
    fields.put((Integer) value);
  }

  @Override
  public int readValue(final int pos, final ByteBuffer buffer) {
    final IntBuffer fields = buffer.asIntBuffer();
    ((Buffer) fields).position(pos);
    return fields.get();
  }

  @Override
  protected String readText(final int pos, final ByteBuffer buffer) {
    return String.valueOf(readValue(pos, buffer));
  }

  @Override
  public int getTitleResId(int id) {
    switch (id) {
      case 0:
        return R.string.tenkan_sen;
      case 1:
        return R.string.kijun_sen;
      case 2:
        return R.string.senkou_span_b;
    }
    // Any id other than 0–2 falls back to the fill title.
    return R.string.objects_fill;
  }

  @Override
  public int getCount() {
    return 4;
  }

  @Override
  public int getType(final int position) {
    // Only position 3 reports type 7; the others report type 1.
    return position == 3 ? 7 : 1;
  }

  @Override
  public String getLabel(final Context context, final int n) {
    switch (n) {
      case 0:
        return "Tenkan-sen";
      case 1:
        return "Kijun-sen";
      case 2:
        return "Up kumo";
      case 3:
        return "Down kumo";
      case 4:
        return "Chikou Span";
    }
    // Any n outside 0–4 has no label.
    return null;
  }
}
