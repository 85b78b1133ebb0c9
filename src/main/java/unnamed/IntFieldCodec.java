/*
 * Describes two fields to the base adapter: field 0 is an int stored in a ByteBuffer and read back
 * as decimal text, while field 1 has no buffer data and differs only in type code and title.
 */
package unnamed;

import android.content.Context;

import com.raldavo.serformance.R;

import java.nio.ByteBuffer;

public class IntFieldCodec extends BufferFieldAdapter
{
  @Override
  public int getCount()
  {
    return 2;
  }

  public IntFieldCodec(Context anyContext)
  {
    super(anyContext);
  }

  @Override
  public void writeValue(int index, Object value, ByteBuffer buffer)
  {
    // The asIntBuffer view starts at the buffer's current position, so the int lands there without
    // moving the original buffer's position.
    if (index == 0) buffer.asIntBuffer().put(((Integer)value).intValue());
  }

  @Override
  public String readText(int index, ByteBuffer buffer)
  {
    return index == 0 ? String.valueOf(buffer.asIntBuffer().get()) : null;
  }

  @Override
  public int getType(int index)
  {
    return index == 1 ? 4 : 1;
  }

  @Override
  public int getTitleResId(int index)
  {
    return index == 1 ? R.string.apply_to : R.string.period;
  }
}
