/*
 * Keeps a map from long keys to values in two parallel arrays sorted by key, so lookups are binary
 * searches over the used prefix. Deletion only overwrites the value with a marker. A later
 * compaction slides live entries down, and every index-based method (indexOfKey, keyAt, valueAt,
 * size) compacts first so positions count live entries only. Inserts shift the tail to keep order,
 * and the arrays grow through ArrayHelpers when full. Because deleted slots keep their keys,
 * binary search still works before compaction, and put can reuse such a slot in place.
 */
package unnamed;

public class LongKeyMap<E> implements Cloneable
{
  /**
   * Sentinel stored in values for deleted slots; compared by identity, so no caller value can
   * equal it.
   */
  private static final Object DELETED_MARKER = new Object();
  //
  private boolean needsCompaction = false;
  /**
   * Count of used slots, including deleted ones until compaction runs.
   */
  private int size;
  private long[] keys;
  private Object[] values;

  public LongKeyMap()
  {
    this(10);
  }

  /**
   * A capacity of 0 uses the shared empty arrays; any other value is rounded by idealLongArraySize
   * before allocating.
   */
  public LongKeyMap(int maxSize)
  {
    if (maxSize == 0)
    {
      keys = ArrayHelpers.EMPTY_LONGS;
      values = ArrayHelpers.EMPTY_OBJECTS;
    }
    else
    {
      maxSize = ArrayHelpers.idealLongArraySize(maxSize);
      keys = new long[maxSize];
      values = new Object[maxSize];
    }
  }

  /**
   * Example: keys [1,2,3] with 2 deleted become [1,3] and size 2; the vacated value slot is
   * nulled, but stale keys past size stay.
   */
  private void compact()
  {
    final int n = size;
    final long[] keys = this.keys;
    final Object[] values = this.values;
    int dst = 0;
    for (int src = 0; src < n; src++)
    {
      final Object tmp = values[src];
      if (tmp != DELETED_MARKER)
      {
        if (src != dst)
        {
          keys[dst] = keys[src];
          values[dst] = tmp;
          values[src] = null;
        }
        dst++;
      }
    }
    needsCompaction = false;
    size = dst;
  }

  /**
   * Fast path for a key above the current last key; any other key goes through put so the order
   * holds.
   */
  public void append(long key, E value)
  {
    if (size != 0 && key <= keys[size - 1])
    {
      put(key, value);
      return;
    }
    // Compacts only when full, since reclaiming deleted slots may avoid growing the arrays.
    if (needsCompaction && size >= keys.length) compact();
    final int pos = size;
    if (pos >= keys.length)
    {
      final int n = ArrayHelpers.idealLongArraySize(pos + 1);
      final long[] nkeys = new long[n];
      final Object[] nvalues = new Object[n];
      System.arraycopy(keys, 0, nkeys, 0, keys.length);
      System.arraycopy(values, 0, nvalues, 0, values.length);
      keys = nkeys;
      values = nvalues;
    }
    keys[pos] = key;
    values[pos] = value;
    size = pos + 1;
  }

  public void clear()
  {
    final int n = size;
    final Object[] values = this.values;
    for (int i = 0; i < n; i++)
      values[i] = null;
    size = 0;
    needsCompaction = false;
  }

  /**
   * Both arrays are copied but the stored values are shared, and pending deletions with their flag
   * carry over to the copy.
   */
  @SuppressWarnings("unchecked")
  @Override
  public LongKeyMap<E> clone()
  {
    LongKeyMap<E> clone = null;
    try
    {
      clone = (LongKeyMap<E>)super.clone();
      clone.keys = keys.clone();
      clone.values = values.clone();
    }
    catch (CloneNotSupportedException cnse)
    {
      throw new AssertionError(cnse);
    }
    return clone;
  }

  @Deprecated
  public void remove(long key)
  {
    delete(key);
  }

  public E get(long key)
  {
    return getOrDefault(key, null);
  }

  /**
   * Does not compact; a deleted slot or a missing key both yield defaultValue.
   */
  @SuppressWarnings("unchecked")
  public E getOrDefault(long key, E defaultValue)
  {
    E result = defaultValue;
    final int i = ArrayHelpers.binarySearch(keys, size, key);
    if (i >= 0 && values[i] != DELETED_MARKER)
      result = (E) values[i];
    return result;
  }

  /**
   * For a missing key this returns the complement of the insertion point, which is negative.
   */
  public int indexOfKey(long key)
  {
    if (needsCompaction) compact();
    return ArrayHelpers.binarySearch(keys, size, key);
  }

  public long keyAt(int index)
  {
    if (needsCompaction) compact();
    return keys[index];
  }

  /**
   * Example: keys [2,5,9], put(7): the search gives ~2, 9 shifts to slot 3, and 7 goes into slot
   * 2.
   */
  public void put(long key, E value)
  {
    int i = ArrayHelpers.binarySearch(keys, size, key);
    if (i >= 0)
      values[i] = value;
    else
    {
      i = ~i;
      // A deleted slot is reused only when it sits exactly at the insertion point, which keeps
      // neighbours sorted without shifting.
      if (i < size && values[i] == DELETED_MARKER)
      {
        keys[i] = key;
        values[i] = value;
        return;
      }
      if (needsCompaction && size >= keys.length)
      {
        compact();
        // Compaction moved entries, so the insertion point must be searched again.
        i = ~ArrayHelpers.binarySearch(keys, size, key);
      }
      if (size >= keys.length)
      {
        final int n = ArrayHelpers.idealLongArraySize(size + 1);
        final long[] nkeys = new long[n];
        final Object[] nvalues = new Object[n];
        System.arraycopy(keys, 0, nkeys, 0, keys.length);
        System.arraycopy(values, 0, nvalues, 0, values.length);
        keys = nkeys;
        values = nvalues;
      }
      if (size - i != 0)
      {
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
      }
      keys[i] = key;
      values[i] = value;
      size++;
    }
  }

  /**
   * Lazy delete: marks the slot and leaves the key for binary search; nothing is freed until
   * compaction.
   */
  public void delete(long key)
  {
    final int i = ArrayHelpers.binarySearch(keys, size, key);
    if (i >= 0)
      if (values[i] != DELETED_MARKER)
      {
        values[i] = DELETED_MARKER;
        needsCompaction = true;
      }
  }

  /**
   * Does not compact first, so the index is a raw slot; indices taken just after a compacting call
   * match, and several removeAt calls in a row stay valid since none of them compacts.
   */
  public void removeAt(int index)
  {
    if (values[index] != DELETED_MARKER)
    {
      values[index] = DELETED_MARKER;
      needsCompaction = true;
    }
  }

  public int size()
  {
    if (needsCompaction) compact();
    return size;
  }

  @SuppressWarnings("unchecked")
  public E valueAt(int index)
  {
    if (needsCompaction) compact();
    return (E) values[index];
  }

  @Override
  public String toString()
  {
    // size() compacts here, so the loop below walks live entries only.
    if (size() <= 0) return "{}";

    // Capacity is only an estimate; the builder grows as needed.
    StringBuilder buffer = new StringBuilder(size * 28);
    buffer.append('{');
    for (int i = 0; i < size; i++)
    {
      if (i > 0) buffer.append(", ");
      final long key = keyAt(i);
      buffer.append(key);
      buffer.append('=');
      final E value = valueAt(i);
      if (value != this)
        buffer.append(value);
      else
        buffer.append("(this Map)");
    }
    buffer.append('}');
    return buffer.toString();
  }
}
