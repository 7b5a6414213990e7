/*
 * A transparent panel holding an inner panel framed by a TipBorder with rounded corners and a
 * visible arrow; the inner panel wraps a padded label. placeAt positions the inner panel by
 * turning anchor offsets into FlowLayout gaps. itemStateChanged shows or hides the popup as a
 * selectable control changes. Mouse and motion events go to a TipMouseHandler built with the
 * label, this popup and the parent.
 */
package app.pdf.form;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TipPopup extends JPanel implements ItemListener {
	Point anchor;
	JLabel label;
	JPanel panel;
	TipBorder border;
	JFrame frame;

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Visible only while the source item is SELECTED, so a toggle carrying this listener shows
		// the tip while checked.
		setVisible(e.getStateChange() == ItemEvent.SELECTED);
	}

	public void placeAt(Point newAnchor) {
		anchor = newAnchor;
		Rectangle dim = panel.getBounds();

		// The layout gaps act as offsets for the single child. With the arrow on the right, the
		// panel's right edge lies 20 pixels past anchor.x; otherwise its left edge lies 20 before
		// it. Without a top arrow its bottom sits on anchor.y. An anchor at (100, 200) with an
		// 80×40 panel, arrow right and not top, puts the panel at (40, 160).
		if (border.arrowRight && !border.arrowTop) {
			setLayout(new FlowLayout(FlowLayout.LEFT, anchor.x + 20 - dim.width, anchor.y - dim.height));
		} else if (border.arrowRight && border.arrowTop) {
			setLayout(new FlowLayout(FlowLayout.LEFT, anchor.x + 20 - dim.width, anchor.y));
		} else if (!border.arrowRight && border.arrowTop) {
			setLayout(new FlowLayout(FlowLayout.LEFT, anchor.x - 20, anchor.y));
		} else {
			setLayout(new FlowLayout(FlowLayout.LEFT, anchor.x - 20, anchor.y - dim.height));
		}

		validate();
		repaint();
	}

	public void setLabelFont(Font f) {
		label.setFont(f);
	}

	public void setLabelText(String t) {
		label.setText(t);

		Rectangle panelBounds = panel.getBounds();
		// Grows the panel by 10 pixels each way and resets the border's cached shape after the
		// label text changes.
		panel.setBounds(panelBounds.x, panelBounds.y, panelBounds.width + 10, panelBounds.height + 10);
		border.cachedShape = null;

		validate();
		repaint();
	}

	public void setPadding(int padding) {
		label.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
	}

	public void setShadowEnabled(boolean f) {
		border.setShadowEnabled(f);
	}

	public void setBorderEnabled(boolean v) {
		border.setBorderEnabled(v);
	}

	public TipPopup(JLabel mainPanel, Container parent, Rectangle bounds, String tipText) {
		TipMouseHandler mouse = new TipMouseHandler(mainPanel, this, parent);
		addMouseListener(mouse);
		addMouseMotionListener(mouse);

		border = new TipBorder(6, 6, Color.WHITE, new Color(201, 217, 239), new Color(51, 51, 51));
		border.setThickness(1);
		border.setRoundedCorners(true, true, true, true);
		border.setArrowVisible(true);

		panel = new JPanel();
		panel.setOpaque(false);
		panel.setBorder(border);
		panel.setLayout(new GridBagLayout());
		setOpaque(false);

		label = new JLabel(tipText);
		setPadding(4);
		GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 8), 0, 0);
		panel.add(label, constraints);

		add(panel);

		// Validated first so the panel has laid-out bounds before they are enlarged by 10.
		validate();
		Rectangle panelBounds = panel.getBounds();
		panel.setBounds(panelBounds.x, panelBounds.y, panelBounds.width + 10, panelBounds.height + 10);
	}
}
