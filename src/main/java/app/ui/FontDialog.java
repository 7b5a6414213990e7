/*
 * Lets the user choose the sans serif, serif and monospaced families used by the main frame, shown
 * as three sample fields each drawn in its own font. Alt-clicking a field hides it and lays the
 * single font combo over the same spot; picking a family restyles that field and hides the combo,
 * while Escape brings the field back unchanged. The mode field records which field the combo is
 * editing. OK copies the three families to the parent and has it rebuild its fonts; Cancel only
 * hides the dialog.
 */
package app.ui;

import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class  FontDialog extends JDialog {

/**
 * Supplies the title, sample texts, hint and button captions; it is loaded once for the class, so
 * a missing bundle stops the class from initialising.
 */
private static final ResourceBundle strings = ResourceBundle.getBundle("resources/fontDialog");
private ImageIcon icon = new ImageIcon(getClass().getResource("/images/Icon1-16.png"));;
public JPanel buttonPanel;
public JComboBox fontCombo;
public JPanel fontPanel;
public JButton cancelButton;
public JButton okButton;
public JLabel infoLabel;

public JLabel sansLabel;
public JTextField sansField; 

public JLabel serifLabel;
public JTextField serifField;

public JLabel monoLabel;
public JTextField monoField;

/**
 * Which field the combo edits: 1 sans, 2 serif, 3 monospaced; set when a picker opens and read
 * when a family is chosen or Escape is pressed.
 */
int mode = 1;   // default sans serif

MainFrame parent;

    /**
     * On Mac systems the two buttons swap places so OK sits on the right; the combo and its hint
     * start hidden and appear only while a field is being edited.
     */
    public FontDialog(MainFrame parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        initComponents();
        setIconImage(loadIconImage());
        if (MainFrame.osName.startsWith("Mac")) { // macintosh?
            okButton.setBounds(232, 8, 80, 26); 
            cancelButton.setBounds(137, 8, 80, 26);    
        }
        
        fontCombo.setVisible(false);
        infoLabel.setVisible(false); 
    }

    private void initComponents() {

    fontPanel = new javax.swing.JPanel();
    sansLabel = new javax.swing.JLabel();
    sansField = new javax.swing.JTextField();
    serifLabel = new javax.swing.JLabel();
    serifField = new javax.swing.JTextField();
    monoLabel = new javax.swing.JLabel();
    monoField = new javax.swing.JTextField();
    fontCombo = new javax.swing.JComboBox();
    infoLabel = new javax.swing.JLabel();
    buttonPanel = new javax.swing.JPanel();
    okButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
      
    // One handler object serves every listener registration below and dispatches on the event
    // source.
    EventHandler handler = new EventHandler();
      
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(strings.getString("title"));
    setResizable(false);
    // Lets a key released while the dialog itself has focus reach onDialogKey.
    addKeyListener(handler);
    // With null layouts, only the setBounds calls place components; the preferred sizes set
    // alongside do not affect placement.
    getContentPane().setLayout(null);

    fontPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 8, 10));
    fontPanel.setPreferredSize(new java.awt.Dimension(320, 300));
    fontPanel.setLayout(null);

    sansLabel.setFont(MainFrame.labelFont);
    sansLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    sansLabel.setText("Sans Serif:");
    fontPanel.add(sansLabel);
    sansLabel.setBounds(10, 16, 80, 14);

    sansField.setFont(new java.awt.Font("Arial", 0, 11));
    sansField.setText(strings.getString("FontDialog.jTextField1.text"));
    sansField.setPreferredSize(new java.awt.Dimension(100, 20));
    sansField.addMouseListener(handler);
    sansField.addKeyListener(handler);
    fontPanel.add(sansField);
    sansField.setBounds(92, 13, 220, 20);

    serifLabel.setFont(MainFrame.labelFont);
    serifLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    serifLabel.setText("Serif:");
    fontPanel.add(serifLabel);
    serifLabel.setBounds(10, 41, 80, 14);

    serifField.setFont(new java.awt.Font("Times New Roman", 0, 11));
    serifField.setText(strings.getString("FontDialog.jTextField2.text"));
    serifField.setPreferredSize(new java.awt.Dimension(100, 20));
    serifField.addMouseListener(handler);
    serifField.addKeyListener(handler);
    fontPanel.add(serifField);
    serifField.setBounds(92, 38, 220, 20);

    monoLabel.setFont(MainFrame.labelFont);
    monoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    monoLabel.setText("Monospaced:");
    fontPanel.add(monoLabel);
    monoLabel.setBounds(10, 66, 80, 14);

    monoField.setFont(new java.awt.Font("Courier New", 0, 11));
    monoField.setText(strings.getString("FontDialog.jTextField3.text"));
    monoField.setPreferredSize(new java.awt.Dimension(100, 20));
    monoField.addMouseListener(handler);
    monoField.addKeyListener(handler);
    fontPanel.add(monoField);
    monoField.setBounds(92, 63, 220, 20);

    fontCombo.setMaximumRowCount(12);
    // The families come from the parent, so its fontFamilies must be filled before the dialog is
    // built.
    fontCombo.setModel(new javax.swing.DefaultComboBoxModel(parent.fontFamilies));
    fontCombo.setPreferredSize(new java.awt.Dimension(100, 20));
    fontCombo.addItemListener(handler);
    fontCombo.addKeyListener(handler);
    fontPanel.add(fontCombo);
    // Starts over the monospaced field; each picker moves it onto the field being edited.
    fontCombo.setBounds(92, 63, 200, 20);

    infoLabel.setFont(MainFrame.labelFont);
    infoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    infoLabel.setText(strings.getString("FontDialog.info.text"));
    fontPanel.add(infoLabel);
    infoLabel.setBounds(23, 88, 290, 14);

    getContentPane().add(fontPanel);
    fontPanel.setBounds(0, 0, 320, 110);

    buttonPanel.setPreferredSize(new java.awt.Dimension(320, 50));
    buttonPanel.setLayout(null);

    okButton.setText(strings.getString("FontDialog.okButton.text"));
    okButton.addActionListener(handler);
    buttonPanel.add(okButton);
    okButton.setBounds(137, 8, 80, 26);

    cancelButton.setText(strings.getString("FontDialog.cancelButton.text"));
    cancelButton.addActionListener(handler);
    buttonPanel.add(cancelButton);
    cancelButton.setBounds(232, 8, 80, 26);

    getContentPane().add(buttonPanel);
    buttonPanel.setBounds(0, 110, 320, 50);
        setSize(new java.awt.Dimension(329, 184));   
    }
                
    /**
     * Only an Alt-click opens the picker. Any other open picker is closed first, so at most one
     * field is hidden at a time.
     */
    private void openSansPicker(java.awt.event.MouseEvent evt) {        
        if (evt.isAltDown()) { 
            hideEditors();
            mode = 1;
            Rectangle bounds = sansField.getBounds();          
            // The selection is set while mode already names this field and before the combo is
            // shown: setSelectedItem fires item events when it changes the selection,
            // onFontSelected then hides the combo, and the setVisible calls below show it again.
            fontCombo.setSelectedItem(sansField.getFont().getFamily());
            fontCombo.setBounds(bounds); 
            sansField.setVisible(false);
            fontCombo.setVisible(true);
            infoLabel.setVisible(true);
        }
    }
    
    /**
     * Same steps as openSansPicker, for the serif field with mode 2.
     */
    private void openSerifPicker(java.awt.event.MouseEvent evt) {        
        if (evt.isAltDown()) {      
            hideEditors(); 
            mode = 2;
            Rectangle bounds = serifField.getBounds();          
            fontCombo.setSelectedItem(serifField.getFont().getFamily());
            fontCombo.setBounds(bounds); 
            serifField.setVisible(false);
            fontCombo.setVisible(true);
            infoLabel.setVisible(true);
        }
    }    
    
    /**
     * Same steps as openSansPicker, for the monospaced field with mode 3.
     */
    private void openMonoPicker(java.awt.event.MouseEvent evt) {        
        if (evt.isAltDown()) {          
            hideEditors();
            mode = 3;
            Rectangle bounds = monoField.getBounds();          
            fontCombo.setSelectedItem(monoField.getFont().getFamily());
            fontCombo.setBounds(bounds); 
            monoField.setVisible(false);
            fontCombo.setVisible(true);
            infoLabel.setVisible(true);
        }
    }
        
    /**
     * Only the family names go back to the parent; the size and style on the sample fields are not
     * passed on, and initFonts runs after all three names are set.
     */
    private void applyFonts(java.awt.event.ActionEvent evt) {    
        parent.sansFontName = sansField.getFont().getFamily();
        parent.serifFontName = serifField.getFont().getFamily();
        parent.monoFontName = monoField.getFont().getFamily();    
        parent.initFonts();   
        setVisible(false);
        // Resetting the view means the next showing starts with all three fields visible and no
        // combo.
        hideEditors();
    }
    
    /**
     * Families already picked stay on the sample fields; only the parent's names are left
     * untouched.
     */
    private void cancel(java.awt.event.ActionEvent evt) {    
        setVisible(false);
        hideEditors();
    }

    /**
     * Applies the family at 11 point plain to the field named by mode and shows that field again;
     * any other mode only hides the combo. A change of selection delivers a deselect event for the
     * old item before the select event for the new one, so the field ends up with the new family.
     */
    private void onFontSelected(java.awt.event.ItemEvent evt) {      
        String font = (String) evt.getItem();
        fontCombo.setVisible(false);
        infoLabel.setVisible(false);
        switch (mode) { 
        case 1:        
            sansField.setFont(new Font(font, Font.PLAIN, 11));
            sansField.setVisible(true);        
            break;
        case 2:        
            serifField.setFont(new Font(font, Font.PLAIN, 11));
            serifField.setVisible(true);        
            break;
        case 3:        
            monoField.setFont(new Font(font, Font.PLAIN, 11));
            monoField.setVisible(true);        
            break;
        default: break;
        }
    }
    
    /**
     * Escape abandons the pick: the field named by mode is shown again with its font unchanged.
     * Other keys are ignored.
     */
    private void onComboKey(java.awt.event.KeyEvent evt) {       
        if(evt.getKeyCode() == KeyEvent.VK_ESCAPE) {  // if escape key 
            fontCombo.setVisible(false);
            infoLabel.setVisible(false);
            switch (mode) { 
                case 1: sansField.setVisible(true); break;
                case 2: serifField.setVisible(true); break;
                case 3: monoField.setVisible(true); break;
                default: break;             
            }
        }
    }
    
    private void onDialogKey(java.awt.event.KeyEvent evt) {              
        onComboKey(evt);
    }
    
    /**
     * Escape in any field closes whatever picker is open, since hideEditors shows all three
     * fields; the serif and monospaced handlers behave the same way.
     */
    private void onSansKey(java.awt.event.KeyEvent evt) {       
        if(evt.getKeyCode() == KeyEvent.VK_ESCAPE) {  // if escape key
            hideEditors();
        }
    }
    
    private void onSerifKey(java.awt.event.KeyEvent evt) {       
        if(evt.getKeyCode() == KeyEvent.VK_ESCAPE) {  // if escape key 
            hideEditors();
        }
    }    
    
    private void onMonoKey(java.awt.event.KeyEvent evt) {       
        if(evt.getKeyCode() == KeyEvent.VK_ESCAPE) {  // if escape key 
            hideEditors();
        }
    }
    
    /**
     * Returns the dialog to its resting view, whichever field was replaced.
     */
    public void hideEditors() {    
        fontCombo.setVisible(false);
        infoLabel.setVisible(false);
        sansField.setVisible(true);
        serifField.setVisible(true);
        monoField.setVisible(true);
    }
    
    /**
     * Fonts set here are what applyFonts reads back, by family only, when OK is pressed.
     */
    public void setSansFont(Font font) { sansField.setFont(font); }
    public void setSerifFont(Font font) { serifField.setFont(font); }
    public void setMonoFont(Font font) { monoField.setFont(font); }
    
    public Image loadIconImage() { return icon.getImage(); }	
    
/**
 * Routes listener callbacks to the dialog's handler methods by comparing the event source; the
 * empty callbacks exist only because the interfaces require them.
 */
private class EventHandler implements java.awt.event.ActionListener, ItemListener,
        java.awt.event.KeyListener, java.awt.event.MouseListener {  

    EventHandler() {}
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent evt) {
       if (evt.getSource() == okButton) {
            applyFonts(evt);
       }
       else if (evt.getSource() == cancelButton) {
           cancel(evt);
       } 
    }

    @Override
    public void itemStateChanged(java.awt.event.ItemEvent evt) {
       if (evt.getSource() == fontCombo ) {	        
            onFontSelected(evt);
        }  
    }

    @Override
    public void mouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getSource() == sansField) { openSansPicker(evt); }     
        else if (evt.getSource() == serifField) { openSerifPicker(evt); }     
        else if (evt.getSource() == monoField) { openMonoPicker(evt); }     
    }

    @Override
    public void keyTyped(java.awt.event.KeyEvent e) {}

    @Override
    public void keyPressed(java.awt.event.KeyEvent e) {}

    /**
     * Escape is acted on at key release; keys on the dialog, each field and the combo each go to
     * their own handler.
     */
    @Override
    public void keyReleased(java.awt.event.KeyEvent evt) {
        
        if (evt.getSource() == FontDialog.this) { onDialogKey(evt); }
        else if (evt.getSource() == sansField) { onSansKey(evt); }
        else if (evt.getSource() == serifField) { onSerifKey(evt); }
        else if (evt.getSource() == monoField) { onMonoKey(evt); }
        else if (evt.getSource() == fontCombo) { onComboKey(evt); }
    }

    @Override
    public void mousePressed(java.awt.event.MouseEvent e) {}

    @Override
    public void mouseReleased(java.awt.event.MouseEvent e) {}

    @Override
    public void mouseEntered(java.awt.event.MouseEvent e) {}

    @Override
    public void mouseExited(java.awt.event.MouseEvent e) {}  
}
}
