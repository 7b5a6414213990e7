/*
 * Static helpers for Swing text painting. splitLines breaks text at the platform separator or a
 * bare newline, and StyledToolTipUI relies on it for measuring and painting. layoutText places an
 * icon rectangle and a text rectangle inside a view rectangle, shortening the text through
 * clipText when it is too wide. drawStringUnderlineChar draws a string and underlines one mnemonic
 * character. The only state is the line separator, read once when the class loads.
 */
package app.pdf.form;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

public class SwingTextUtil implements SwingConstants {
	private static String lineSeparator = System.getProperty("line.separator");
	private static int lineSeparatorLength = lineSeparator.length();

	/**
	 * text must not be null. The separator is checked before a bare newline, so "\r\n" on such a
	 * platform is consumed whole. "a\n\nb" gives ["a","","b"], a trailing break adds no empty last
	 * line, and "" gives one empty line.
	 */
	public static String[] splitLines(String text) {
		int length = text.length();
		if (length == 0) {
			return new String[] { "" };
		}
		Vector<String> lines = new Vector<String>(10);
		int startOffset = 0;
		int searchOffset = 0;
		while (searchOffset < length) {
			if (text.startsWith(lineSeparator, searchOffset)) {
				lines.addElement(text.substring(startOffset, searchOffset));
				startOffset = searchOffset + lineSeparatorLength;
				searchOffset = startOffset;
			} else if (text.charAt(searchOffset) == '\n') {
				lines.addElement(text.substring(startOffset, searchOffset));
				startOffset = searchOffset + 1;
				searchOffset = startOffset;
			} else {
				searchOffset++;
			}
		}
		if (startOffset != length) {
			lines.addElement(text.substring(startOffset));
		}
		String[] lineArray = new String[lines.size()];
		lines.copyInto(lineArray);
		return lineArray;
	}

	/**
	 * Fills iconR and textR in place and returns the text, possibly clipped. The caller must
	 * preset iconR.x and iconR.y, because they are read when the combined box is built. Both
	 * rectangles are first placed relative to the icon, then shifted together by dx and dy to meet
	 * the alignments within viewR.
	 */
	public static String layoutText(JComponent c, FontMetrics fm, String text, Icon icon, int verticalAlignment, int horizontalAlignment, int verticalTextPosition, int horizontalTextPosition, Rectangle viewR, Rectangle iconR, Rectangle textR, int textIconGap, int fontHeight, boolean clip) {
		if (icon != null) {
			iconR.width = icon.getIconWidth();
			iconR.height = icon.getIconHeight();
		} else {
			iconR.height = iconR.width = 0;
		}
		boolean textIsEmpty = (text == null) || text.equals("");
		View v = null;
		if (textIsEmpty) {
			textR.width = textR.height = 0;
			text = "";
		} else {
			// An HTML view stored as the "html" client property supplies the size in place of font
			// metrics.
			v = (c != null) ? (View) c.getClientProperty("html") : null;
			if (v != null) {
				textR.width = (int) v.getPreferredSpan(View.X_AXIS);
				textR.height = (int) v.getPreferredSpan(View.Y_AXIS);
			} else {
				textR.width = SwingUtilities.computeStringWidth(fm, text);
				textR.height = fontHeight;
			}
		}

		// If the label text string is too wide to fit within the available
		// space
		// "..." and as many characters as will fit will be
		// displayed instead.
		int gap = (textIsEmpty || (icon == null)) ? 0 : textIconGap;

		if (!textIsEmpty) {
			int availTextWidth;

			if (horizontalTextPosition == CENTER) {
				availTextWidth = viewR.width;
			} else {
				// Text beside the icon gets only the width left after the icon and gap, while
				// centered text may use the full view width.
				availTextWidth = viewR.width - (iconR.width + gap);
			}
			if (clip && (textR.width > availTextWidth)) {
				// An HTML view cannot be shortened, so only its rectangle is narrowed.
				if (v != null) {
					textR.width = availTextWidth;
				} else {
					text = clipText(text, fm, availTextWidth);
					textR.width = SwingUtilities.computeStringWidth(fm, text);
				}
			}
		}

		if (verticalTextPosition == TOP) {
			if (horizontalTextPosition != CENTER) {
				textR.y = 0;
			} else {
				textR.y = -(textR.height + gap);
			}
		} else if (verticalTextPosition == CENTER) {
			textR.y = (iconR.height / 2) - (textR.height / 2);
		} else { // (verticalTextPosition == BOTTOM)
			if (horizontalTextPosition != CENTER) {
				textR.y = iconR.height - textR.height;
			} else {
				textR.y = iconR.height + gap;
			}
		}

		// With RIGHT, a 16-pixel icon and gap 4, the text starts at x 20 relative to the icon.
		if (horizontalTextPosition == LEFT) {
			textR.x = -(textR.width + gap);
		} else if (horizontalTextPosition == CENTER) {
			textR.x = (iconR.width / 2) - (textR.width / 2);
		} else { // (horizontalTextPosition == RIGHT)
			textR.x = iconR.width + gap;
		}

		// This is the union of the icon and text rectangles; dx and dy move the whole box to the
		// requested alignment.
		int labelR_x = Math.min(iconR.x, textR.x);
		int labelR_width = Math.max(iconR.x + iconR.width,
				textR.x + textR.width) - labelR_x;
		int labelR_y = Math.min(iconR.y, textR.y);
		int labelR_height = Math.max(iconR.y + iconR.height,
				textR.y + textR.height) - labelR_y;

		int dx, dy;
		if (verticalAlignment == TOP) {
			dy = viewR.y - labelR_y;
		} else if (verticalAlignment == CENTER) {
			// Example: viewR with y 0 and height 40, and a box with y 0 and height 20, give dy =
			// 20 - 10 = 10.
			dy = (viewR.y + (viewR.height / 2))
					- (labelR_y + (labelR_height / 2));
		} else { // (verticalAlignment == BOTTOM)
			dy = (viewR.y + viewR.height) - (labelR_y + labelR_height);
		}

		if (horizontalAlignment == LEFT) {
			dx = viewR.x - labelR_x;
		} else if (horizontalAlignment == RIGHT) {
			dx = (viewR.x + viewR.width) - (labelR_x + labelR_width);
		} else { // (horizontalAlignment == CENTER)
			dx = (viewR.x + (viewR.width / 2)) - (labelR_x + (labelR_width / 2));
		}

		textR.x += dx;
		textR.y += dy;

		iconR.x += dx;
		iconR.y += dy;

		return text;
	}

	/**
	 * Starts from the width of "..." and adds character widths until the sum exceeds width,
	 * keeping the characters before the overflow. With dots 9 wide, 6-pixel characters and width
	 * 30 the sums are 15, 21, 27 and 33, so three characters plus "..." remain. The dots are
	 * appended even when all the text fits.
	 */
	public static String clipText(String text, FontMetrics fontMetrics, int width) {
		String dots = "...";
		int numChars;

		int dotsSize = SwingUtilities.computeStringWidth(fontMetrics, dots);

		for (numChars = 0; numChars < text.length(); ++numChars) {
			dotsSize += fontMetrics.charWidth(text.charAt(numChars));
			if (dotsSize > width)
				break;
		}

		text = text.substring(0, numChars) + dots;
		return text;
	}

	public static boolean drawStringUnderlineChar(Graphics g, String text, int underlinedIndex, int x, int y) {
		int currLine = -1;

		// underlinedIndex is treated as a character code, and its earliest occurrence in either
		// upper or lower case is underlined.
		if (underlinedIndex != KeyEvent.VK_UNDEFINED) {
			char uc = Character.toUpperCase((char) underlinedIndex);
			char lc = Character.toLowerCase((char) underlinedIndex);

			int uci = text.indexOf((int) uc);
			int lci = text.indexOf((int) lc);

			if (uci == -1) {
				currLine = lci;
			} else if (lci == -1) {
				currLine = uci;
			} else {
				currLine = (lci < uci) ? lci : uci;
			}
		}
		g.drawString(text, x, y);
		if (currLine != -1) {
			FontMetrics fm = g.getFontMetrics();
			int charX = x + fm.stringWidth(text.substring(0, currLine));
			int charY = y;
			// A one-pixel line just above the descent line, as wide as the underlined character.
			int underlineRectY = charY + fm.getDescent() - 1;
			int underlineRectHeight = 1;
			int underlineRectX = charX;
			int underlineRectWidth = fm.charWidth(text.charAt(currLine));
			g.fillRect(underlineRectX, underlineRectY, underlineRectWidth,
					underlineRectHeight);
		}
		return (currLine != -1);
	}

}
