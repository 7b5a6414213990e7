/*
 * Calls ScriptBridge's static format helpers directly, with no window. It checks dates with m and
 * M swapped, number formats whose digit after "%," picks separators, conversion of single values,
 * and masks.
 */
package app.ui;

import static app.ui.ScriptBridge.formatDate;
import static app.ui.ScriptBridge.formatMasked;
import static app.ui.ScriptBridge.formatNumberValue;
import static app.ui.ScriptBridge.formatNumberValueSingle;
import static app.ui.ScriptBridge.parseDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.Test;

/** The format helpers a script calls; m is the month, M the minute, t the am/pm marker */
public class ScriptFormatTest {

    @Test
    public void datesSwapMonthAndMinuteAndUseEnglishNamesWhenTheFormatStartsWithM() {
        // Calendar months start at 0, so 2 is March; the time is 15:07.
        Date date = new GregorianCalendar(2024, 2, 5, 15, 7).getTime();
        assertEquals("05.03.2024 15:07", formatDate("dd.mm.yyyy HH:MM", date));
        // hh with t gives 03 and PM.
        assertEquals("Mar 5, 2024 03:07 PM", formatDate("mmm d, yyyy hh:MM t", date));
        assertEquals("March 5, 2024", parseDate("dd.mm.yyyy", "mmmm d, yyyy", "05.03.2024"));
        assertEquals("2024-03-05", parseDate("mm/dd/yyyy", "yyyy-mm-dd", "03/05/2024"));
        // Text that does not parse is returned unchanged.
        assertEquals("not a date", parseDate("dd.mm.yyyy", "yyyy", "not a date"));
    }

    @Test
    public void theDigitAfterPercentCommaChoosesSeparators() {
        assertEquals("1,234,567.89", formatNumberValue("%,0.2f", 1234567.891));
        // Digit 0 groups with commas and a dot decimal, 1 uses no grouping, 2 groups with dots and
        // a comma decimal, and 3 has no grouping and a comma decimal.
        assertEquals("1234567.89", formatNumberValue("%,1.2f", 1234567.891));
        assertEquals("1.234.567,89", formatNumberValue("%,2.2f", 1234567.891));
        assertEquals("Sum: 1234567,9", formatNumberValue("%s: %,3.1f", "Sum", 1234567.891));
        // Without a comma digit the default locale of String.format applies.
        assertEquals(String.format("%.1f", 2.25), formatNumberValue("%0.1f", 2.25));
        assertEquals("", formatNumberValue("%d", "x"));
    }

    @Test
    public void aSingleValueOfTheWrongTypeIsConverted() {
        assertEquals("1.234,50", formatNumberValueSingle("%,2.2f", "1234,5"));
        assertEquals("1,234", formatNumberValueSingle("%,0d", "1234"));
        // 1234.9 becomes 1234: the fraction is cut, not rounded.
        assertEquals("1,234", formatNumberValueSingle("%,0d", 1234.9));
        // A value that cannot be converted gives null.
        assertNull(formatNumberValueSingle("%d", "12,5"));
        assertNull(formatNumberValueSingle("%,1.1f", "x"));
    }

    @Test
    public void masksTranslateToMaskFormatterAndDropWhatDoesNotFit() {
        assertEquals("123-456", formatMasked("999-999", "123456"));
        assertEquals("12-34", formatMasked("99-99", 1234));
        assertEquals("AB-12", formatMasked(">A>A-99", "ab12"));
        assertEquals("Ab", formatMasked(">A<A", "aB"));
        assertEquals("ab-1c", formatMasked("AA-??", "ab1c"));
        // Characters that do not fit the mask are dropped: "1a23" keeps 123.
        assertEquals("123", formatMasked("999", "1a23"));
        assertEquals("", formatMasked("999", "null"));
    }
}
