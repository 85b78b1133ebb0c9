/*
 * Wraps a natively held byte string, addressed by _mLink and sized by _mCapacity, as a
 * CharSequence. Text is converted to and from those bytes with one process-wide charset chosen
 * from the default locale through codepageTable. The static initializer picks that charset once at
 * class load, and reloadCodepage() repeats the lookup and logs the result. addString() encodes and
 * appends, toString() copies all bytes out and decodes them, and release() frees the native
 * memory; finalize() frees it only as a fallback and logs that it had to.
 */
package com.raldavo.serformance.tools;

import android.text.TextUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

public class MQString implements CharSequence {
    private volatile long _mLink;
    private volatile int  _mCapacity;
    /**
     * Shared by every instance and replaced as a whole by detectCodepage.
     */
    static Charset charset = Charset.forName("CP1252");

    /**
     * Keys are a language code, optionally followed by "-" and a script. Only an exact key match
     * counts, and the first matching row wins.
     */
    private static String[][] codepageTable = {
                { "ar", "CP1256" },
                { "az-Cyrl", "CP1251" },
                { "az-Latn", "CP1254" },
                { "be", "CP1251" },
                { "bs-Cyrl", "CP1251" },
                { "bs-Latn", "CP1250" },
                { "bg", "CP1251" },
                { "hr", "CP1250" },
                { "cs", "CP1250" }, // Czech
                { "gbz", "CP1256" },
                { "el", "CP1253" }, // el_GR
                { "el", "CP1253" },
                { "et", "CP1257" },
                { "iw", "CP1255" },
                { "he", "CP1255" }, // same new Locale("he").getLanguage()
                { "hu", "CP1250" }, // Hungarian
                { "ja", "SHIFT-JIS" }, // Japanese
                { "kk", "CP1251" },
                { "ko", "EUC-KR" },
                { "ky", "CP1251" },
                { "lv", "CP1257" },
                { "lt", "CP1257" },
                { "mk", "CP1251" },
                { "mn-Cyrl", "CP1251" },
                { "fa", "CP1256" },
                { "pl", "CP1250" }, // Poland
                { "ro", "CP1250" },
                { "ru", "CP1251" },
                { "sr-Cyrl", "CP1251" },
                { "sr-Latn", "CP1250" },
                { "sr-Cyrl", "CP1251" },
                { "sr-Latn", "CP1250" },
                { "sk", "CP1250" },
                { "sl", "CP1250" },
                { "tg-Cyrl", "CP1251" },
                { "tt", "CP1251" },
                { "th", "CP874" },
                { "tr", "CP1254" },
                { "tk", "CP1251" },
                { "ug", "CP1256" },
                { "uk", "CP1251" },
                { "ur", "CP1256" },
                { "uz-Cyrl", "CP1251" },
                { "uz-Latn", "CP1254" },
                { "vi", "CP1258" },
                { "sah", "CP1251" },
                { "zh-Hans", "CP936" },
                { "zh-Hant", "CP950" },
    };

    /**
     * Scratch buffer reused by every charAt call on this instance.
     */
    private final ByteBuffer oneByteBuffer  = ByteBuffer.allocate(1);

    public static void reloadCodepage() {
        // reload codepage
        detectCodepage(true);
    }

    /**
     * Builds the key from language and script, so Serbian in Latin script gives "sr-Latn" and maps
     * to CP1250, while Japanese with no script gives "ja". If no row matches or the charset isn't
     * available, it logs the reason and falls back to CP1252. The chosen codepage is logged only
     * when reload is true.
     */
    private static void detectCodepage(boolean reload) {
        char sep = '-';
        Locale locale = Locale.getDefault();
        String codepage = null;
        if (locale != null && codepageTable != null) {
            String code = locale.getLanguage();
            String script = locale.getScript();
            StringBuilder codeBuilder = new StringBuilder();
            codeBuilder.append(code);
            if (!TextUtils.isEmpty(script)) {
                codeBuilder.append(sep).append(script);
            }
            code = codeBuilder.toString();
            for (String[] codePair : codepageTable)
                if (codePair[0].equals(code)) {
                    codepage = codePair[1];
                    break;
                }
        }
        if (codepage == null || !Charset.isSupported(codepage)) {
            if (codepage != null) {
                Journal.addFormatted("Terminal", "Charset %s doesn't supported", codepage);
            } else if (locale != null) {
                Journal.addFormatted("Terminal", "Charset not found for locale %s", locale.toString());
            }
            codepage = "CP1252";
        }
        if (reload)
            Journal.addFormatted("Terminal", "Codepage for current language (%s) is '%s'", locale == null ? "null" : locale.toString(), codepage);
        charset = Charset.forName(codepage);
    }

    static {
        // Runs at class load with reload false, so only failure messages are logged, and they
        // reach the journal only if it has already started.
        detectCodepage(false);
    }

    public static void logCharset() {
        Journal.addFormatted("Terminal", "Using '%s' for server strings", charset.displayName());
    }

    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Frees the native memory once. Zeroing the link makes later calls no-ops, and zeroing the
     * capacity makes length() report 0.
     */
    final public void release() {
        if (_mLink == 0L)
            return;
        recycle(_mLink);
        _mLink = 0L;
        _mCapacity = 0;
    }

    protected void finalize() throws Throwable {
        if (_mLink != 0) {
            Log.d("MetaTrader", "MQString wasn't recycled before garbage collector");
            release();
        }
        super.finalize();
    }

    @Override
    public int length() {
        // Testing capacity skips the native call for a released or empty string.
        return _mCapacity == 0 ? 0 : length(_mLink, _mCapacity);
    }

    @Override
    public char charAt(int index) {
        if (charset == null)
            return 0;
        byte chArr = charAt(index, _mLink, _mCapacity);
        // A zero byte from the native side is treated as out of range, so an index past the end
        // throws.
        if (chArr == 0)
            throw new IndexOutOfBoundsException();
        ((Buffer) oneByteBuffer).position(0);
        oneByteBuffer.put(chArr);
        ((Buffer) oneByteBuffer).position(0);
        CharBuffer ch = charset.decode(oneByteBuffer);
        // A byte that the charset turns into no character is also reported as out of range.
        if (ch.length() == 0)
            throw new IndexOutOfBoundsException();
        ((Buffer) ch).position(0);
        return ch.get();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        throw new RuntimeException("Not implemented jet");
    }

    @Override
    public String toString() {
        if (_mLink == 0L)
            return null;
        // Returns null for a released string, "" for an empty one, and null if the native copy
        // fails. Otherwise it allocates exactly length bytes and decodes them in one pass.
        int chCount = length(_mLink, _mCapacity);
        if (chCount == 0)
            return "";
        ByteBuffer buffer = ByteBuffer.allocate(chCount);
        if (!getChars(buffer.array(), _mLink, _mCapacity))
            return null;
        ((Buffer) buffer).position(0);
        CharBuffer chars = charset.decode(buffer);
        return chars.toString();
    }

    native private boolean add(byte[] chars);

    native private byte charAt(int index, long link, int capacity);

    native private boolean getChars(byte[] buffer, long link, int capacity);

    native private int length(long link, int capacity);

    native private void recycle(long link);
    
    /**
     * Returns false for a null string. Characters the charset cannot represent are replaced by its
     * default replacement bytes.
     */
    public boolean addString(String string) {
        if (charset == null || string == null)
            return false;
        ByteBuffer bytes = charset.encode(string);
        if (bytes == null)
            return false;
        // Copies only the remaining bytes, because the encoder's backing array can be longer than
        // the encoded text.
        byte[] encoded = new byte[bytes.remaining()];
        bytes.get(encoded);
        return add(encoded);
    }
}
