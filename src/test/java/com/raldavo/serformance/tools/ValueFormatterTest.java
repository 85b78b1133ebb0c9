/*
 * Pins ValueFormatter's text output with plain JUnit and no Robolectric runner. It covers prices
 * and money rounded half up to the given digits, with a space between thousands groups, and quotes
 * split into three display parts. It also covers volumes given in hundredths of a lot, trimmed
 * levels, chart period names, date and time strings, and the password strength rule.
 */
package com.raldavo.serformance.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueFormatterTest {

    @Test
    public void pricesKeepTheirDigitsRoundHalfUpAndGroupThousands() {
        // To five digits, the trailing 5 of 1.234565 rounds the last kept digit up, from 6 to 7. A
        // shorter value such as 1.1 is padded with zeros.
        assertEquals("1.23457", ValueFormatter.formatPrice(1.234565, 5));
        assertEquals("1.10000", ValueFormatter.formatPrice(1.1, 5));
        // Thousands are grouped with a space, so 65432.1 with two digits gives "65 432.10".
        assertEquals("65 432.10", ValueFormatter.format(65432.1, 2, 0));
        // The minus sign comes before the grouped digits, and .891 becomes .89.
        assertEquals("-1 234 567.89", ValueFormatter.formatMoney(-1234567.891, 2));
        // With zero digits there is no decimal point, and 99.5 rounds up to 100.
        assertEquals("100", ValueFormatter.formatPrice(99.5, 0));
    }

    @Test
    public void quotesSplitIntoHeadBigFigureAndPipFraction() {
        String[] parts = new String[3];
        // formatParts fills the array and returns how many parts it used. For 1.23456 at five
        // digits these are the head "1.23", the big figure "45" and the last digit "6".
        assertEquals(3, ValueFormatter.formatParts(1.23456, 5, parts));
        assertArrayEquals(new String[]{"1.23", "45", "6"}, parts);

        parts = new String[3];
        // At four digits there is no trailing digit, so only two parts are filled and the count is
        // 2.
        assertEquals(2, ValueFormatter.formatParts(1.2345, 4, parts));
        assertEquals("1.23", parts[0]);
        assertEquals("45", parts[1]);

        assertEquals(3, ValueFormatter.formatParts(150.123, 3, parts));
        assertArrayEquals(new String[]{"150.", "12", "3"}, parts);
    }

    @Test
    public void volumesAreHundredthsOfALot() {
        // Volume 150 is 1.50 lots. The flag set to true trims trailing zeros, so 100 gives "1"
        // with no point.
        assertEquals("1.50", ValueFormatter.formatVolume(150, false));
        assertEquals("1.5", ValueFormatter.formatVolume(150, true));
        assertEquals("1", ValueFormatter.formatVolume(100, true));
        assertEquals("1 234.56", ValueFormatter.formatVolume(123456, false));
        StringBuilder sb = new StringBuilder("buy ");
        // appendVolume writes onto the given builder. One hundredth of a lot prints as "0.01" even
        // when trimmed.
        ValueFormatter.appendVolume(sb, 1, true);
        assertEquals("buy 0.01", sb.toString());
    }

    @Test
    public void trimmedLevelsDropTrailingZerosAndPoint() {
        // Trimming drops trailing zeros and then the point. Without it, all six digits stay.
        assertEquals("70", ValueFormatter.formatDouble(70.0, 6, true));
        assertEquals("-0.25", ValueFormatter.formatDouble(-0.25, 6, true));
        assertEquals("30.000000", ValueFormatter.formatDouble(30.0, 6, false));
    }

    @Test
    public void periodsAndTimes() {
        // Periods are in minutes: 240 is four hours (H4), 1440 one day (D1) and 43200 thirty days
        // (MN1).
        assertEquals("M15", ValueFormatter.formatPeriod(15));
        assertEquals("H4", ValueFormatter.formatPeriod(240));
        assertEquals("D1", ValueFormatter.formatPeriod(1440));
        assertEquals("MN1", ValueFormatter.formatPeriod(43200));
        // 2020-10-12 13:45:30 UTC
        long millis = 1602510330000L;
        assertEquals("2020.10.12", ValueFormatter.formatDate(millis));
        assertEquals("2020.10.12 13:45", ValueFormatter.formatDateTime(millis));
        assertEquals("13:45:30", ValueFormatter.formatTime(millis));
        // formatTime includes seconds unless its second argument is false.
        assertEquals("13:45", ValueFormatter.formatTime(millis, false));
    }

    @Test
    public void strongPasswordNeedsFiveCharactersOfTwoKinds() {
        // Five or more characters of at least two kinds pass. All lower case or all digits fail,
        // "Ab1" fails for length despite three kinds, and null gives false rather than an
        // exception.
        assertTrue(ValueFormatter.isStrongPassword("abc12"));
        assertTrue(ValueFormatter.isStrongPassword("Abcdef"));
        assertFalse(ValueFormatter.isStrongPassword("abcdef"));
        assertFalse(ValueFormatter.isStrongPassword("123456"));
        assertFalse(ValueFormatter.isStrongPassword("Ab1"));
        assertFalse(ValueFormatter.isStrongPassword(null));
    }
}
