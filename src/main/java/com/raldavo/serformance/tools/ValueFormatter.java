package com.raldavo.serformance.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text of the terminal's numbers and times. A number shows its given count of digits after a '.',
 * rounded half up, with its whole part grouped by threes with a space: 12345.678 with 2 digits is
 * "12 345.68". Volumes come in hundredths of a lot (150 is 1.50 lots). Times come in milliseconds
 * and show in UTC, the trade server's time.
 */
public class ValueFormatter {

    /**
     * mode 0, the only one the screens use, groups the whole part; any other mode leaves it
     * ungrouped.
     */
    public static String format(double value, int digits, int mode) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return String.valueOf(value);
        final String plain = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
        if (mode != 0)
            return plain;

        final int start = plain.startsWith("-") ? 1 : 0;
        int end = plain.indexOf('.');
        if (end < 0)
            end = plain.length();
        final StringBuilder grouped = new StringBuilder(plain.length() + 4);
        grouped.append(plain, 0, start);
        for (int i = start; i < end; i++) {
            if (i > start && (end - i) % 3 == 0)
                grouped.append(' ');
            grouped.append(plain.charAt(i));
        }
        return grouped.append(plain, end, plain.length()).toString();
    }

    public static String format(double value, int digits) {
        return format(value, digits, 0);
    }

    public static String formatValue(double value, int digits, int mode) {
        return format(value, digits, mode);
    }

    public static String formatNumber(double value, int digits, int mode) {
        return format(value, digits, mode);
    }

    public static String formatNumber(double value, int digits) {
        return format(value, digits, 0);
    }

    public static String formatPrice(double value, int digits, int mode) {
        return format(value, digits, mode);
    }

    public static String formatPrice(double value, int digits) {
        return format(value, digits, 0);
    }

    public static String formatMoney(double value, int digits) {
        return format(value, digits, 0);
    }

    /**
     * A profit in the deposit currency, with 2 digits.
     */
    public static String formatProfit(double value) {
        return format(value, 2, 0);
    }

    public static String formatDouble(double value, int digits) {
        return formatDouble(value, digits, false);
    }

    /**
     * trimZeros drops the zeros that end the digits, and the '.' when no digit is left: 70.500000
     * shows "70.5", 70.000000 shows "70".
     */
    public static String formatDouble(double value, int digits, boolean trimZeros) {
        final String text = format(value, digits, 0);
        if (!trimZeros || text.indexOf('.') < 0)
            return text;
        int end = text.length();
        while (text.charAt(end - 1) == '0')
            end--;
        if (text.charAt(end - 1) == '.')
            end--;
        return text.substring(0, end);
    }

    public static void appendValue(StringBuilder sb, double value, int digits) {
        sb.append(format(value, digits, 0));
    }

    public static void appendMoney(StringBuilder sb, double value, int digits) {
        sb.append(format(value, digits, 0));
    }

    public static void appendPrice(StringBuilder sb, double value, int digits, int mode) {
        sb.append(format(value, digits, mode));
    }

    /**
     * Lots: volume / 100 with 2 digits. compact drops the zeros that end them (150 shows "1.5",
     * 100 shows "1").
     */
    public static String formatVolume(int volume, boolean compact) {
        return formatDouble(volume / 100.0, 2, compact);
    }

    public static void appendVolume(StringBuilder sb, int volume, boolean compact) {
        sb.append(formatVolume(volume, compact));
    }

    /**
     * Splits a quote the way it is drawn: parts[0] the head, parts[1] its last two digits (the big
     * figure) and, for 3 or 5 digits, parts[2] the last digit (the fraction of a pip).
     * 1.23456 with 5 digits gives "1.23", "45", "6". Returns how many parts were filled, 0 when
     * parts can't hold them.
     */
    public static int formatParts(double value, int digits, String[] parts) {
        final boolean pipette = digits == 3 || digits == 5;
        if (parts == null || parts.length < (pipette ? 3 : 2))
            return 0;
        String text = format(value, digits, 0);
        if (pipette) {
            parts[2] = text.substring(text.length() - 1);
            text = text.substring(0, text.length() - 1);
        }
        int split = text.length();
        for (int count = 0; split > 0 && count < 2; split--)
            if (Character.isDigit(text.charAt(split - 1)))
                count++;
        parts[0] = text.substring(0, split);
        parts[1] = text.substring(split);
        return pipette ? 3 : 2;
    }

    /**
     * A chart period in minutes: M1..M30, H1, H4, D1, W1, MN1.
     */
    public static String formatPeriod(int minutes) {
        final StringBuilder sb = new StringBuilder();
        appendPeriod(sb, minutes);
        return sb.toString();
    }

    public static void appendPeriod(StringBuilder sb, int minutes) {
        if (minutes >= 43200 && minutes % 43200 == 0)
            sb.append("MN").append(minutes / 43200);
        else if (minutes >= 10080 && minutes % 10080 == 0)
            sb.append('W').append(minutes / 10080);
        else if (minutes >= 1440 && minutes % 1440 == 0)
            sb.append('D').append(minutes / 1440);
        else if (minutes >= 60 && minutes % 60 == 0)
            sb.append('H').append(minutes / 60);
        else
            sb.append('M').append(minutes);
    }

    private static String formatUtc(String pattern, long millis) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The time of day, "HH:mm:ss".
     */
    public static String formatTime(long millis) {
        return formatTime(millis, true);
    }

    public static String formatTime(long millis, boolean withSeconds) {
        return formatUtc(withSeconds ? "HH:mm:ss" : "HH:mm", millis);
    }

    public static String formatDate(long millis) {
        return formatUtc("yyyy.MM.dd", millis);
    }

    public static String formatDateTime(long millis) {
        return formatUtc("yyyy.MM.dd HH:mm", millis);
    }

    public static void copyToClipboard(Context context, String text) {
        final ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null && text != null)
            manager.setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * At least 5 characters, with at least two of: a lower case letter, an upper case letter, a
     * digit.
     */
    public static boolean isStrongPassword(CharSequence password) {
        if (password == null || password.length() < 5)
            return false;
        boolean lower = false, upper = false, digit = false;
        for (int i = 0; i < password.length(); i++) {
            final char c = password.charAt(i);
            lower |= Character.isLowerCase(c);
            upper |= Character.isUpperCase(c);
            digit |= Character.isDigit(c);
        }
        return (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) >= 2;
    }
}
