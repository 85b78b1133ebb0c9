package unnamed;

/**
 * Array helpers for the sorted parallel arrays of LongKeyMap.
 */
public class ArrayHelpers
{
  public static final long[] EMPTY_LONGS = new long[0];
  public static final Object[] EMPTY_OBJECTS = new Object[0];

  /**
   * Capacity for at least need longs: the array then takes a power of two bytes less 12, the usual
   * size of an array header. For example, need 10 gives 14.
   */
  public static int idealLongArraySize(int need)
  {
    final int bytes = need * 8;
    for (int i = 4; i < 32; i++)
      if (bytes <= (1 << i) - 12)
        return ((1 << i) - 12) / 8;
    return need;
  }

  /**
   * Binary search in the first size keys. Returns the index of key, or the bitwise complement of
   * the index where it would be inserted.
   */
  public static int binarySearch(long[] keys, int size, long key)
  {
    int lo = 0;
    int hi = size - 1;
    while (lo <= hi)
    {
      final int mid = (lo + hi) >>> 1;
      final long midKey = keys[mid];
      if (midKey < key)
        lo = mid + 1;
      else if (midKey > key)
        hi = mid - 1;
      else
        return mid;
    }
    return ~lo;
  }
}
