/*
 * Formats longs as at most three significant digits plus a thousands suffix, and measures the
 * widest string that format can produce so columns can reserve space.
 */
package net.evvavo.shels_quest_book.client.ui.render;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import net.minecraft.client.gui.Font;

public class CompactNumber {

    private static final String[] UNITS = {"", "K", "M", "B", "T", "Q", "E"};
    private static final MathContext PRECISION = new MathContext(3, RoundingMode.DOWN);

    private CompactNumber() {
    }

    public static boolean abbreviated(long value) {
        // Values below 1000, including every negative value, are printed in full.
        return value >= 1000;
    }

    public static String format(long value) {
        if (!abbreviated(value)) {
            return Long.toString(value);
        }
        int unit = 0;
        // Counts groups of thousands: 1,234,567 gives unit 2. Long.MAX_VALUE gives 6, the last
        // UNITS index.
        for (long scaled = value; scaled >= 1000; scaled /= 1000) {
            unit++;
        }
        // Digits are truncated, never rounded up: 1,234,567 becomes 1.23M, 999,999 becomes 999K
        // rather than 1M, and 1,000,000 becomes 1M after stripTrailingZeros.
        return BigDecimal.valueOf(value)
                .movePointLeft(unit * 3)
                .round(PRECISION)
                .stripTrailingZeros()
                .toPlainString() + UNITS[unit];
    }

    public static int maxWidth(Font font) {
        // The three digit shapes format can yield (9.99, 99.9 and 999) are measured with every
        // suffix, and the widest is kept.
        int result = font.m_92895_("999");
        for (String unit : UNITS) {
            result = Math.max(result, Math.max(font.m_92895_("9.99" + unit),
                    Math.max(font.m_92895_("99.9" + unit), font.m_92895_("999" + unit))));
        }
        return result;
    }
}
