/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.tools.MQString's native methods, run in memory. The native
 * string is a byte buffer kept in a static map under a handle (MQString._mLink); the bytes are
 * those MQString's Java encodes in its code page, up to the first zero byte, as a C string.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.raldavo.serformance.tools.MQString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(value = MQString.class, isInAndroidSdk = false)
public class ShadowMQString {
    private static final Map<Long, byte[]> strings = new HashMap<>();
    private static long nextLink = 1;

    @RealObject
    private MQString realObject;

    /** Appends the bytes (up to a zero byte) to the string, creating it on first use. */
    @Implementation
    protected boolean add(byte[] chars) {
        if (chars == null)
            return false;
        int n = 0;
        while (n < chars.length && chars[n] != 0)
            n++;
        synchronized (strings) {
            long link = ReflectionHelpers.getField(realObject, "_mLink");
            byte[] old = link == 0 ? null : strings.get(link);
            if (old == null) {
                old = new byte[0];
                link = nextLink++;
            }
            byte[] joined = Arrays.copyOf(old, old.length + n);
            System.arraycopy(chars, 0, joined, old.length, n);
            strings.put(link, joined);
            ReflectionHelpers.setField(realObject, "_mLink", link);
            // Room for the terminating zero, so an empty string still has a capacity.
            ReflectionHelpers.setField(realObject, "_mCapacity", joined.length + 1);
        }
        return true;
    }

    /** The byte at index, or 0 outside the string. */
    @Implementation
    protected byte charAt(int index, long link, int capacity) {
        synchronized (strings) {
            byte[] s = strings.get(link);
            return s == null || index < 0 || index >= s.length ? 0 : s[index];
        }
    }

    @Implementation
    protected boolean getChars(byte[] buffer, long link, int capacity) {
        synchronized (strings) {
            byte[] s = strings.get(link);
            if (s == null || buffer == null)
                return false;
            System.arraycopy(s, 0, buffer, 0, Math.min(s.length, buffer.length));
            return true;
        }
    }

    @Implementation
    protected int length(long link, int capacity) {
        synchronized (strings) {
            byte[] s = strings.get(link);
            return s == null ? 0 : s.length;
        }
    }

    @Implementation
    protected void recycle(long link) {
        synchronized (strings) {
            strings.remove(link);
        }
    }
}
