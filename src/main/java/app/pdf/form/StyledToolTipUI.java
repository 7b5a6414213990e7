/*
 * A Swing tooltip look-and-feel delegate that draws every tooltip as a rounded box with a vertical
 * gradient fill, a dark border and optional shadow rings. register must run first: it installs
 * this class with UIManager and stores the static font used for measuring and painting. createUI
 * then hands out one shared instance. For each tooltip, getPreferredSize and paint both wrap the
 * tip text with wrapTipText and split it with SwingTextUtil.splitLines. They step line baselines
 * by the same amount, so the text fits the measured box. When showShortcut is on, the width also
 * makes room for a Ctrl or Alt shortcut found among the owning component's keystrokes.
 */
package app.pdf.form;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import sun.swing.SwingUtilities2;

public class StyledToolTipUI extends BasicToolTipUI {
	/**
	 * createUI returns this single instance to every tooltip, so padding, shadow and shortcut
	 * settings apply to all tooltips at once.
	 */
	static StyledToolTipUI sharedInstance = new StyledToolTipUI();

	static boolean showShortcut = false;
	int paddingX = 4;
	int paddingY = 2;
	int shortcutGap = 15; 
	static Font font;
	/**
	 * Default column count for the one-argument wrapTipText; text of up to wrapWidth + shadowSize
	 * (65) characters is left unwrapped.
	 */
	private static int wrapWidth = 60;
	private static final int shadowSize = 5;
	private static TipBorder sharedBorder;
	private static final Color gradientStart = Color.WHITE;
	private static final Color gradientEnd = new Color(201, 217, 239);
	private static final Color borderColor = new Color(51, 51, 51);
	private static final Color shadowOuterColor = new Color(51, 51, 51, 80);
	private static final Color shadowMiddleColor = new Color(51, 51, 51, 40);
	private static final Color shadowInnerColor = new Color(51, 51, 51, 20);

	public static String wrapTipText(String text) {
		return wrapTipText(text, wrapWidth);
	}

	public static String wrapTipText(String text, int width) {
		if (text == null) {
			return null;
		}

		// Text may exceed width by shadowSize characters before it is wrapped, so a 64-character
		// tip at width 60 stays on one line.
		if (text.length() <= width + shadowSize) {
			return text;
		} else {
			// At each position the alternatives are tried in order: the rest of the text if it has
			// at most width characters, then up to width-1 characters ending in a period, comma or
			// space, else a hard cut of width characters. For 100 characters whose last space
			// within the first 60 is at index 45, the first piece ends with that space.
			String regex = ".{1," + width + "}$|.{1," + (width - 1) + "}(\\.|,| )|.{1," + width + "}";
			List<String> brokenLines = new ArrayList<String>();
			Pattern columnBreak = null;
			Matcher matcher = null;

			// Preprocess text by splitting lines at column boundaries
			columnBreak = Pattern.compile(regex);
			matcher = columnBreak.matcher(text);
			while (matcher.find()) {
				brokenLines.add(matcher.group());
			}

			StringBuilder sb = new StringBuilder();
			String line = "";
			// Every piece but the last gets a newline, and a leading space left from a break is
			// dropped so continuation lines are not indented.
			for (int x = 0; x < brokenLines.size() - 1; x++) {
				line = brokenLines.get(x) + "\n";
				if (line.startsWith(" ")) {
					line = line.substring(1);
				}
				sb.append(line);
			}

			line = brokenLines.get(brokenLines.size() - 1);
			if (line.startsWith(" ")) {
				line = line.substring(1);
			}
			sb.append(line);

			return sb.toString();
		}
	}

	protected int margin = 3;
	boolean shadowEnabled = false;
	protected float shadowAlpha = 0.4f;
	protected Color shadowColor = Color.BLACK;
	private Shape cachedShape = null;

	private StyledToolTipUI() {
	}

	/**
	 * Maps the ToolTipUI key to this class name and that name to the class, so UIManager calls
	 * createUI for new tooltips; the font set here is used for both measuring and painting.
	 */
	public static void register(Font font2) {
		UIManager.put("ToolTipUI", sharedInstance.getClass().getName());
		StyledToolTipUI.font = font2;
		UIManager.put(sharedInstance.getClass().getName(), sharedInstance.getClass());
	}

	public static ComponentUI createUI(JComponent c) {
		return sharedInstance;
	}

	public void installUI(JComponent c) {
		LookAndFeel.installColorsAndFont(c, "ToolTip.background", "ToolTip.foreground", "ToolTip.font");
		// Non-opaque so the area outside the rounded corners is left unpainted.
		LookAndFeel.installProperty(c, "opaque", Boolean.FALSE);
		c.setOpaque(false);
		// Replaces the look-and-feel font installed just above with the registered font.
		c.setFont(font);
		c.setBorder(null);
	}

	public void uninstallUI(JComponent c) {
		LookAndFeel.uninstallBorder(c);
	}

	public static void setShowShortcut(boolean v) {
		showShortcut = v;
	}

	public Dimension getPreferredSize(JComponent c) {
		FontMetrics fontMetrics = SwingUtilities2.getFontMetrics(c, font);
		Dimension prefSize = null;
		int fontHeight = fontMetrics.getHeight();
		int fontAscent = fontMetrics.getAscent();

		c.getInsets();
		int width = 0;

		String tipText = StyledToolTipUI.wrapTipText(((JToolTip) c).getTipText());

		// The appended space widens the last measured line by one space; a tip without line breaks
		// yields one line.
		String text = tipText + " ";
		if (text == null) {
			text = "";
		}

		String[] lines = SwingTextUtil.splitLines(text);
		int linesCount = lines.length;
		int height = 0;

		// Example: two lines with ascent 12 and paddingY 2 give 2*13+4 = 30, and the return adds 4
		// more for 34; a single line uses the font height instead of ascent+1.
		if (linesCount > 1) {
			height = (linesCount * (fontAscent + 1)) + (paddingY * 2);
		} else {
			height = linesCount * fontHeight;
		}

		for (int i = 0; i < linesCount; i++) {
			int w = fontMetrics.stringWidth(lines[i]);
			if (showShortcut && i == linesCount - 1) {
				String shortcut = getShortcutText((JToolTip) c);
				if (!shortcut.equals("")) {
					w += fontMetrics.stringWidth(shortcut) + shortcutGap;
				}
			}
			width = Math.max(width, w);
		}

		// Adds (paddingX+1)*2 = 10 pixels of width around the widest line.
		prefSize = new Dimension((width + (paddingX + 1) * 2), (height + (paddingY * 2)));

		return prefSize;
	}

	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public void paint(Graphics g, JComponent c) {
		Dimension size = c.getSize();
		Graphics2D g2d = (Graphics2D) g;

		g2d.setFont(font);

		FontMetrics metrics = SwingUtilities2.getFontMetrics(c, font);

		int clipWidth = size.width - margin - 1;
		int clipHeight = size.height - margin - 1;
		// Shapes use size-1 so the one-pixel border stroke stays inside the component bounds.
		int adjustedWidth = size.width - 1;
		int adjustedHeight = size.height - 1;

		metrics.getHeight();
		int ascent = metrics.getAscent();

		int y;

		// Baseline of the first line; each following line moves down by ascent+1, the same step
		// getPreferredSize uses for height.
		y = ascent + 1;

		String tipText = StyledToolTipUI.wrapTipText(((JToolTip) c).getTipText());
		String[] lines = SwingTextUtil.splitLines(tipText);
		int nlines = lines.length;

		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Draw shadow
		if (shadowEnabled) {
			g2d.setColor(shadowOuterColor);
			g2d.drawRoundRect(1, 1, adjustedWidth, adjustedHeight, shadowSize, shadowSize);
			g2d.setColor(shadowMiddleColor);
			g2d.drawRoundRect(2, 2, adjustedWidth, adjustedHeight, shadowSize, shadowSize);
			g2d.setColor(shadowInnerColor);
			g2d.drawRoundRect(3, 3, adjustedWidth, adjustedHeight, shadowSize, shadowSize);
		}

		// Fill
		g2d.setPaint(new GradientPaint(0, 0, gradientStart, 0, size.height, gradientEnd));
		g2d.fillRoundRect(0, 0, adjustedWidth, adjustedHeight, 4, 4);

		// Draw border	
		g2d.setColor(borderColor);
		g2d.drawRoundRect(0, 0, adjustedWidth, adjustedHeight, 4, 4);

		// Text
		g2d.setColor(c.getForeground());
		for (int i = 0; i < nlines; i++) {
			SwingUtilities2.drawString(c, g2d, lines[i], paddingX, y);
			y += ascent + 1;
		}
	}

	private BufferedImage createShadowImage(BufferedImage image) {
		BufferedImage shadowImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2 = shadowImage.createGraphics();

		g2.drawImage(image, 0, 0, null);

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, shadowAlpha));
		g2.setColor(shadowColor);
		g2.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2.dispose();

		return shadowImage;
	}

	private ConvolveOp createBlurOp(int size) {
		float[] data = new float[size * size];
		final float value = 1.0f / (size * size);
		for (int i = 0; i < data.length; i++)
			data[i] = value;
		return new ConvolveOp(new Kernel(size, size, data));
	}

	public static GraphicsConfiguration getGraphicsConfiguration() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	/**
	 * Creates a translucent image compatible with the default screen; coerceData(true) converts
	 * its raster to premultiplied alpha.
	 */
	public static BufferedImage createImage(int width, int height) {
		return createImage(width, height, Transparency.TRANSLUCENT);
	}

	public static BufferedImage createImage(int width, int height, int transparency) {
		GraphicsConfiguration gc = getGraphicsConfiguration();
		BufferedImage image = gc.createCompatibleImage(width, height, transparency);
		image.coerceData(true);
		return image;
	}

	/**
	 * Returns the first registered keystroke other than Ctrl+F1 whose modifiers hold Ctrl or Alt
	 * in both the legacy and extended mask bits, as "Ctrl+X" or "Alt+X". The key code is cast to a
	 * char, which gives the letter for VK_A to VK_Z. Returns "" when the tip has no component or
	 * no keystroke matches.
	 */
	public String getShortcutText(JToolTip tip) {
		JComponent comp = tip.getComponent();

		if (comp == null) {
			return "";
		}

		KeyStroke[] keys = comp.getRegisteredKeyStrokes();
		KeyStroke ks;

		// Modifier 2 is the legacy Ctrl mask, so this is Ctrl+F1, which the loop skips.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 2);

		for (int i = 0; i < keys.length; i++) {
			if (!ks.equals(keys[i])) {
				if (keys[i].getModifiers() == (2 | KeyEvent.CTRL_DOWN_MASK)) { // Ctrl + Char
					return "Ctrl+" + (char) keys[i].getKeyCode();
				} else if (keys[i].getModifiers() == (8 | KeyEvent.ALT_DOWN_MASK)) { // Alt + Char
					return "Alt+" + (char) keys[i].getKeyCode();
				}
			}
		}

		return "";
	}
}
