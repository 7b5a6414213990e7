/*
 * Builds a fixed-size, modeless help window from strings in the refhelp resource bundle. It shows
 * two columns of labels: short blue labels on the left, each beside a longer text label on the
 * right, followed by two full-width lines and an OK button that closes the window. The constructor
 * copies four fonts from MainFrame's static fields into this class's static fields before
 * initComponents, which reads them while styling each label. initComponents lays everything out
 * with GridBagLayout, packs the window to its preferred size and centres it on the screen.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReferenceGuideDialog extends JDialog {

    /**
     * The bundle is loaded when the class is initialised, and a missing bundle makes that
     * initialisation fail. Each getString below throws MissingResourceException for an absent key,
     * so every key used here must exist in the bundle.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("resources/refhelp");
    /**
     * These fonts are static, so every instance shares them, and each new dialog overwrites them
     * with MainFrame's current fonts.
     */
    public static Font labelFont, valueFont, buttonFont, titleFont;
    public JButton okButton;
    /**
     * Labels 1 to 7 fill the left column at rows 0 to 6, and labels 8 to 14 sit beside them in the
     * right column. Label 17 is alone at row 7 on the right, and labels 15 and 16 span both
     * columns at rows 8 and 9.
     */
    public JLabel helpLabel1;
    public JLabel helpLabel10;
    public JLabel helpLabel11;
    public JLabel helpLabel12;
    public JLabel helpLabel13;
    public JLabel helpLabel14;
    public JLabel helpLabel15;
    public JLabel helpLabel16;
    public JLabel helpLabel17;
    public JLabel helpLabel2;
    public JLabel helpLabel3;
    public JLabel helpLabel4;
    public JLabel helpLabel5;
    public JLabel helpLabel6;
    public JLabel helpLabel7;
    public JLabel helpLabel8;
    public JLabel helpLabel9;
    public JPanel contentPanel;

    /**
     * Creates new form ReferenceGuideDialog
     */
    public ReferenceGuideDialog() {
        // These fonts must be assigned before initComponents, because it reads the static fields.
        // With the order reversed, the labels would get the previous dialog's fonts, or no font of
        // their own on the first dialog.
        labelFont = MainFrame.labelFont;
        valueFont = MainFrame.boldFont;
        buttonFont = MainFrame.buttonFont;
        titleFont = MainFrame.headerFont;
        initComponents();
    }

    /**
     * Runs once, from the constructor. It creates and styles every component, places each on
     * contentPanel by explicit grid cell, then packs and centres the window.
     */
    private void initComponents() {
        contentPanel = new JPanel();
        helpLabel1 = new JLabel();
        helpLabel2 = new JLabel();
        helpLabel3 = new JLabel();
        helpLabel4 = new JLabel();
        helpLabel5 = new JLabel();
        helpLabel6 = new JLabel();
        helpLabel7 = new JLabel();
        helpLabel8 = new JLabel();
        helpLabel9 = new JLabel();
        helpLabel10 = new JLabel();
        helpLabel11 = new JLabel();
        helpLabel12 = new JLabel();
        helpLabel13 = new JLabel();
        helpLabel14 = new JLabel();
        helpLabel17 = new JLabel();
        helpLabel15 = new JLabel();
        helpLabel16 = new JLabel();
        okButton = new JButton();
        
        // A single listener instance, attached only to the OK button.
        CloseButtonListener listener = new CloseButtonListener();

        // Closing from the title bar disposes the window, the same end state the OK button reaches
        // through closeDialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("ref_guide_title"));
        // The window cannot be resized, so the packed preferred size is the final size. No
        // constraint below sets a weight, because there is never extra space to share.
        setResizable(false);
        // A one-cell grid makes contentPanel fill the whole content pane.
        getContentPane().setLayout(new GridLayout(1, 1, 3, 3));

        contentPanel.setBorder(BorderFactory.createEtchedBorder());
        // pack() sizes the window from preferred sizes, so this minimum does not set the window's
        // size.
        contentPanel.setMinimumSize(new Dimension(497, 299));
        contentPanel.setLayout(new GridBagLayout());

        // Every left-column label uses labelFont, a fixed blue, and 36 by 20 in all three size
        // settings. Text wider than the label's laid-out width is cut short with an ellipsis
        // instead of widening the column.
        helpLabel1.setFont(labelFont);
        helpLabel1.setForeground(new Color(51, 102, 255));
        helpLabel1.setText(bundle.getString("HelpDialog.jLabel1.text"));
        // The labels are display only and cannot take focus, which leaves the OK button as the
        // only focusable control.
        helpLabel1.setFocusable(false);
        helpLabel1.setInheritsPopupMenu(false);
        helpLabel1.setMaximumSize(new Dimension(36, 20));
        helpLabel1.setMinimumSize(new Dimension(36, 20));
        helpLabel1.setPreferredSize(new Dimension(36, 20));
        helpLabel1.setRequestFocusEnabled(false);
        helpLabel1.setVerifyInputWhenFocusTarget(false);
        // A fresh GridBagConstraints for each component resets every field to its default, so no
        // fill, ipadx or gridwidth carries over from the previous block. Because gridx and gridy
        // are always set explicitly, the order of the add calls does not decide placement.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // ipadx adds 39 pixels to the 36-pixel preferred width, so each left-column label is laid
        // out 75 pixels wide.
        gridBagConstraints.ipadx = 39;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The top inset of 6 spaces the rows apart, and the left inset of 12 keeps the text off
        // the panel's etched border.
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        contentPanel.add(helpLabel1, gridBagConstraints);

        // Rows 1 to 6 repeat row 0's style; only the bundle key and gridy change.
        helpLabel2.setFont(labelFont);
        helpLabel2.setForeground(new Color(51, 102, 255));
        helpLabel2.setText(bundle.getString("HelpDialog.jLabel2.text"));
        helpLabel2.setFocusable(false);
        helpLabel2.setInheritsPopupMenu(false);
        helpLabel2.setMaximumSize(new Dimension(36, 20));
        helpLabel2.setMinimumSize(new Dimension(36, 20));
        helpLabel2.setPreferredSize(new Dimension(36, 20));
        helpLabel2.setRequestFocusEnabled(false);
        helpLabel2.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 39;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        contentPanel.add(helpLabel2, gridBagConstraints);

        helpLabel3.setFont(labelFont);
        helpLabel3.setForeground(new Color(51, 102, 255));
        helpLabel3.setText(bundle.getString("HelpDialog.jLabel3.text"));
        helpLabel3.setFocusable(false);
        helpLabel3.setInheritsPopupMenu(false);
        helpLabel3.setMaximumSize(new Dimension(36, 20));
        helpLabel3.setMinimumSize(new Dimension(36, 20));
        helpLabel3.setPreferredSize(new Dimension(36, 20));
        helpLabel3.setRequestFocusEnabled(false);
        helpLabel3.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 39;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        contentPanel.add(helpLabel3, gridBagConstraints);

        helpLabel4.setFont(labelFont);
        helpLabel4.setForeground(new Color(51, 102, 255));
        helpLabel4.setText(bundle.getString("HelpDialog.jLabel4.text"));
        helpLabel4.setFocusable(false);
        helpLabel4.setInheritsPopupMenu(false);
        helpLabel4.setMaximumSize(new Dimension(36, 20));
        helpLabel4.setMinimumSize(new Dimension(36, 20));
        helpLabel4.setPreferredSize(new Dimension(36, 20));
        helpLabel4.setRequestFocusEnabled(false);
        helpLabel4.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipadx = 39;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        contentPanel.add(helpLabel4, gridBagConstraints);

        helpLabel5.setFont(labelFont);
        helpLabel5.setForeground(new Color(51, 102, 255));
        helpLabel5.setText(bundle.getString("HelpDialog.jLabel5.text"));
        helpLabel5.setFocusable(false);
        helpLabel5.setInheritsPopupMenu(false);
        helpLabel5.setMaximumSize(new Dimension(36, 20));
        helpLabel5.setMinimumSize(new Dimension(36, 20));
        helpLabel5.setPreferredSize(new Dimension(36, 20));
        helpLabel5.setRequestFocusEnabled(false);
        helpLabel5.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.ipadx = 39;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        contentPanel.add(helpLabel5, gridBagConstraints);

        helpLabel6.setFont(labelFont);
        helpLabel6.setForeground(new Color(51, 102, 255));
        helpLabel6.setText(bundle.getString("HelpDialog.jLabel6.text"));
        helpLabel6.setFocusable(false);
        helpLabel6.setInheritsPopupMenu(false);
        helpLabel6.setMaximumSize(new Dimension(36, 20));
        helpLabel6.setMinimumSize(new Dimension(36, 20));
        helpLabel6.setPreferredSize(new Dimension(36, 20));
        helpLabel6.setRequestFocusEnabled(false);
        helpLabel6.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.ipadx = 39;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        contentPanel.add(helpLabel6, gridBagConstraints);

        helpLabel7.setFont(labelFont);
        helpLabel7.setForeground(new Color(51, 102, 255));
        helpLabel7.setText(bundle.getString("HelpDialog.jLabel7.text"));
        helpLabel7.setFocusable(false);
        helpLabel7.setInheritsPopupMenu(false);
        helpLabel7.setMaximumSize(new Dimension(36, 20));
        helpLabel7.setMinimumSize(new Dimension(36, 20));
        helpLabel7.setPreferredSize(new Dimension(36, 20));
        helpLabel7.setRequestFocusEnabled(false);
        helpLabel7.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.ipadx = 39;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        contentPanel.add(helpLabel7, gridBagConstraints);

        // Right-column labels keep the default foreground, so only the left column is blue.
        helpLabel8.setFont(labelFont);
        helpLabel8.setText(bundle.getString("HelpDialog.jLabel8.text"));
        helpLabel8.setFocusable(false);
        helpLabel8.setMaximumSize(new Dimension(350, 20));
        helpLabel8.setMinimumSize(new Dimension(350, 20));
        // A null preferred size makes the label compute its size from its text and font, so the
        // right column grows to fit the widest text. GridBagLayout ignores maximum sizes, and it
        // falls back to the 350-pixel minimums only when the panel gets less than its preferred
        // size.
        helpLabel8.setPreferredSize(null);
        helpLabel8.setRequestFocusEnabled(false);
        helpLabel8.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // fill BOTH stretches each right-column label to the full column width, which is set by
        // the longest text.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Right insets are 12 on rows 0, 2, 6 and 7 and 0 on rows 1, 3, 4 and 5. A column is as
        // wide as its widest cell plus that cell's insets, so the right margin depends on which
        // row holds the longest text.
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 12);
        contentPanel.add(helpLabel8, gridBagConstraints);

        helpLabel9.setFont(labelFont);
        helpLabel9.setText(bundle.getString("HelpDialog.jLabel9.text"));
        helpLabel9.setFocusable(false);
        helpLabel9.setMaximumSize(new Dimension(350, 20));
        helpLabel9.setMinimumSize(new Dimension(350, 20));
        helpLabel9.setPreferredSize(null);
        helpLabel9.setRequestFocusEnabled(false);
        helpLabel9.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        contentPanel.add(helpLabel9, gridBagConstraints);

        helpLabel10.setFont(labelFont);
        helpLabel10.setText(bundle.getString("HelpDialog.jLabel10.text"));
        helpLabel10.setFocusable(false);
        helpLabel10.setMaximumSize(new Dimension(450, 20));
        // Rows 2 and 6 use a 400-pixel minimum where the other right-column rows use 350.
        helpLabel10.setMinimumSize(new Dimension(400, 20));
        helpLabel10.setPreferredSize(null);
        helpLabel10.setRequestFocusEnabled(false);
        helpLabel10.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 12);
        contentPanel.add(helpLabel10, gridBagConstraints);

        helpLabel11.setFont(labelFont);
        helpLabel11.setText(bundle.getString("HelpDialog.jLabel11.text"));
        helpLabel11.setFocusable(false);
        helpLabel11.setMaximumSize(new Dimension(350, 20));
        helpLabel11.setMinimumSize(new Dimension(350, 20));
        helpLabel11.setPreferredSize(null);
        helpLabel11.setRequestFocusEnabled(false);
        helpLabel11.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        contentPanel.add(helpLabel11, gridBagConstraints);

        helpLabel12.setFont(labelFont);
        helpLabel12.setText(bundle.getString("HelpDialog.jLabel12.text"));
        helpLabel12.setFocusable(false);
        helpLabel12.setMaximumSize(new Dimension(350, 20));
        helpLabel12.setMinimumSize(new Dimension(350, 20));
        helpLabel12.setPreferredSize(null);
        helpLabel12.setRequestFocusEnabled(false);
        helpLabel12.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        contentPanel.add(helpLabel12, gridBagConstraints);

        helpLabel13.setFont(labelFont);
        helpLabel13.setText(bundle.getString("HelpDialog.jLabel13.text"));
        helpLabel13.setFocusable(false);
        helpLabel13.setMaximumSize(new Dimension(350, 20));
        helpLabel13.setMinimumSize(new Dimension(350, 20));
        helpLabel13.setPreferredSize(null);
        helpLabel13.setRequestFocusEnabled(false);
        helpLabel13.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        contentPanel.add(helpLabel13, gridBagConstraints);

        helpLabel14.setFont(labelFont);
        helpLabel14.setText(bundle.getString("HelpDialog.jLabel14.text"));
        helpLabel14.setFocusable(false);
        helpLabel14.setMaximumSize(new Dimension(450, 20));
        helpLabel14.setMinimumSize(new Dimension(400, 20));
        helpLabel14.setPreferredSize(null);
        helpLabel14.setRequestFocusEnabled(false);
        helpLabel14.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 12);
        contentPanel.add(helpLabel14, gridBagConstraints);

        helpLabel17.setFont(labelFont);
        helpLabel17.setText(bundle.getString("HelpDialog.jLabel17.text"));
        helpLabel17.setFocusable(false);
        helpLabel17.setMaximumSize(new Dimension(350, 20));
        helpLabel17.setMinimumSize(new Dimension(350, 20));
        helpLabel17.setPreferredSize(null);
        helpLabel17.setRequestFocusEnabled(false);
        helpLabel17.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // A zero top inset puts this row directly under row 6, without the 6-pixel gap used
        // between the rows above, and no left-column label shares its row.
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 12);
        contentPanel.add(helpLabel17, gridBagConstraints);

        // This is the only label set in valueFont, which the constructor takes from
        // MainFrame.boldFont.
        helpLabel15.setFont(valueFont);
        helpLabel15.setText(bundle.getString("HelpDialog.jLabel15.text"));
        helpLabel15.setFocusable(false);
        // The label is fixed at 300 by 20 in all size settings, but fill HORIZONTAL still
        // stretches it across both columns.
        helpLabel15.setMaximumSize(new Dimension(300, 20));
        helpLabel15.setMinimumSize(new Dimension(300, 20));
        helpLabel15.setPreferredSize(new Dimension(300, 20));
        helpLabel15.setRequestFocusEnabled(false);
        helpLabel15.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The 11-pixel top inset sets the full-width block apart from the two-column rows above
        // it.
        gridBagConstraints.insets = new java.awt.Insets(11, 12, 0, 0);
        contentPanel.add(helpLabel15, gridBagConstraints);

        helpLabel16.setFont(labelFont);
        helpLabel16.setText(bundle.getString("HelpDialog.jLabel16.text"));
        helpLabel16.setFocusable(false);
        helpLabel16.setMaximumSize(new Dimension(450, 20));
        helpLabel16.setMinimumSize(new Dimension(400, 20));
        // The preferred width of 400 plus the 12-pixel insets on each side gives 424 pixels, which
        // acts as a floor for the combined width of both columns.
        helpLabel16.setPreferredSize(new Dimension(400, 20));
        helpLabel16.setRequestFocusEnabled(false);
        helpLabel16.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(1, 12, 0, 12);
        contentPanel.add(helpLabel16, gridBagConstraints);

        okButton.setFont(buttonFont);
        okButton.setText(bundle.getString("HelpDialog.jButton1.text"));
        okButton.setMaximumSize(new Dimension(80, 26));
        okButton.setMinimumSize(new Dimension(80, 26));
        okButton.setPreferredSize(new java.awt.Dimension(80, 26));
        // The listener closes the dialog only when the event's source is this button.
        okButton.addActionListener(listener);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The button keeps its fixed 80 by 26 size. With no fill and the default CENTER anchor, it
        // sits centred under both columns.
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        // The 20 pixels above separate the button from the text, and the 15 pixels below form the
        // bottom margin.
        gridBagConstraints.insets = new java.awt.Insets(20, 0, 15, 0);
        contentPanel.add(okButton, gridBagConstraints);

        // contentPanel must be in the content pane before pack, because pack sizes the window from
        // the content pane's preferred size.
        getContentPane().add(contentPanel);

        // pack sets the window to the layout's preferred size. Without it, getSize below would
        // return 0 by 0, and the centring would put the window's top-left corner at the screen's
        // centre.
        pack();

        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        // Example: a 1920 by 1080 screen and a 500 by 400 dialog give the location (710, 340). The
        // calculation uses the default toolkit's whole screen size, not the usable area.
        this.setLocation((screensize.width - size.width) / 2, (screensize.height - size.height) / 2);
    }

    /**
     * Hides the window, then disposes it, which releases its native resources.
     */
    private void closeDialog(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Being an inner class, it reaches okButton and closeDialog of the dialog that created it. The
     * source check stops it from closing the dialog on events from any other component it might be
     * added to.
     */
    private class CloseButtonListener implements ActionListener {
        CloseButtonListener() {
            super();
        }
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == okButton) {
                closeDialog(evt);
            }
        }
    }
}
