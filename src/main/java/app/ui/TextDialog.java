/*
 * Shows a block of editable, word-wrapped text in a borderless, non-resizable window. In place of
 * a title bar, the window's top row holds a caption label and a small X button. Callers fill it
 * through setMessage and setTitle and read the possibly edited text back through getMessage. One
 * inner listener handles both the X button, which only hides the window so it can be shown again
 * with its text, and a window-closing request, which hides and disposes it.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextDialog extends JDialog {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("resources/main");
    public JButton closeButton;
    public JLabel titleLabel;
    public JPanel panel;
    public JScrollPane scrollPane;
    public JTextArea textArea;


    public TextDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public void setMessage(String s) {
        textArea.setText(s);
    }

    /**
     * Overrides the dialog's setTitle so the text goes into titleLabel, since this undecorated
     * window has no title bar. Example: setTitle("Notes") shows the bundle's textBox_Title string,
     * a colon, and Notes in bold.
     */
    public void setTitle(String s) {
        String newText = "<html>" + bundle.getString("textBox_Title") + ": <b>" + s + "</b>";
        titleLabel.setText(newText);
    }

    /**
     * JTextArea is editable by default, so this returns whatever the user typed, not only what
     * setMessage put in.
     */
    public String getMessage() {
        return textArea.getText();
    }

    private void initComponents() {
        panel = new JPanel();
        titleLabel = new JLabel();
        closeButton = new JButton();
        scrollPane = new JScrollPane();
        textArea = new JTextArea();
        
        CloseListener listener = new CloseListener();
        setResizable(false);
        // setUndecorated must be called before the dialog becomes displayable. The etched panel
        // border and the X button take the place of the window frame.
        setUndecorated(true);
        addWindowListener(listener);
        getContentPane().setLayout(new GridLayout(1, 0));
        
        panel.setBackground(SystemColor.control);
        panel.setBorder(BorderFactory.createEtchedBorder());
        panel.setLayout(new GridBagLayout());
        
        titleLabel.setBackground(SystemColor.control);
        titleLabel.setText(bundle.getString("textBox_Title"));
        titleLabel.setBorder(BorderFactory.createEtchedBorder());
        titleLabel.setMaximumSize(new Dimension(65, 18));
        titleLabel.setMinimumSize(new Dimension(65, 18));
        titleLabel.setPreferredSize(new Dimension(65, 18));
        // gridx and gridy default to RELATIVE, so the label takes row 0, column 0, and the button,
        // added next with default constraints, goes just right of it. weightx 1.0 gives the label
        // all extra width, which keeps the button 18 pixels wide at the right edge.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();                
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panel.add(titleLabel, gridBagConstraints);
        
        closeButton.setBackground(SystemColor.control);
        closeButton.setFont(new Font("Dialog", Font.BOLD, 11));
        closeButton.setText("X");
        closeButton.setFocusPainted(false);
        closeButton.setIconTextGap(0);
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.setMaximumSize(new Dimension(18, 18));
        closeButton.setMinimumSize(new Dimension(18, 18));
        closeButton.setPreferredSize(new Dimension(18, 18));
        closeButton.addActionListener(listener);
        panel.add(closeButton, new GridBagConstraints());
        
        scrollPane.setPreferredSize(new Dimension(200, 50));
        // Wrapping at word boundaries keeps long lines inside the view, so only vertical scrolling
        // is needed.
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane.setViewportView(textArea);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The scroll pane is the only component with weighty, so it takes all the height beyond
        // the caption row.
        gridBagConstraints.weighty = 1.0;
        panel.add(scrollPane, gridBagConstraints);
        getContentPane().add(panel);
        // A fixed size is used instead of pack, so the 200 by 50 preferred size above does not
        // decide the window size.
        setSize(new Dimension(376, 210));
    }

    private void hideDialog(ActionEvent evt) {
        // hide() is an older equivalent of setVisible(false). The dialog stays displayable and
        // keeps its text.
        hide();
    }

    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    private class CloseListener implements ActionListener, WindowListener {
        CloseListener() {
            super();
        }

        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == closeButton) {
                hideDialog(evt);
            }
        }

        public void windowActivated(WindowEvent evt) {
        }

        public void windowClosed(WindowEvent evt) {
        }

        public void windowClosing(WindowEvent evt) {
            if (evt.getSource() == TextDialog.this) {
                closeDialog(evt);
            }
        }

        public void windowDeactivated(WindowEvent evt) {
        }

        public void windowDeiconified(WindowEvent evt) {
        }

        public void windowIconified(WindowEvent evt) {
        }

        public void windowOpened(WindowEvent evt) {
        }
    }
}
