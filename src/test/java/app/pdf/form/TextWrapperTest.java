/*
 * Checks that TextWrapper.wrap breaks at spaces, cuts over-long words, returns "" for null, and
 * leaves zero-width, short or multi-line input unbroken, and that the tooltip wrapper cuts long
 * words.
 */
package app.pdf.form;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextWrapperTest {

    @Test
    public void breaksAtSpacesWithinTheWidth() {
        // At width 8, "hello world" (11 characters) is too long, and so is "world foo" (9).
        assertEquals("hello\nworld\nfoo", TextWrapper.wrap("hello world foo", 8));
        assertEquals("hello\nworld", TextWrapper.wrap("hello world", 5)); // a word that just fits stays whole
        assertEquals("abcd\nefgh\nij\nklm", TextWrapper.wrap("abcdefghij klm", 4)); // a longer word is cut
    }

    @Test
    public void leavesShortOrBrokenTextAlone() {
        assertEquals("", TextWrapper.wrap(null, 5));
        assertEquals("hello world", TextWrapper.wrap("hello world", 0));
        assertEquals("hello", TextWrapper.wrap("hello", 5));
        assertEquals("a\nb c d e f", TextWrapper.wrap("a\nb c d e f", 3));
    }

    @Test
    public void toolTipCutsAWordLongerThanTheWidth() {
        // Here a line keeps its trailing space: "klmnop qr " fills all 10.
        assertEquals("abcdefghij\nklmnop qr \nst", StyledToolTipUI.wrapTipText("abcdefghijklmnop qr st", 10));
    }
}
