/*
 * Lets the user enter a proxy host and port and writes them to the JVM's http.proxyHost and
 * http.proxyPort system properties. initComponents builds an absolutely positioned AWT panel with
 * two labels, two text fields and two buttons. One DialogListener routes OK to applyProxy, Cancel
 * to resetProxy and window closing to closeDialog. Both button paths close and dispose the dialog
 * and may turn the owner's proxy flag off. setVisible centers the dialog on the owning frame
 * before showing it.
 */
package app.licensing;

import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * ProxySettingsDialog is a dialog to set proxy host and port.
 */
public class ProxySettingsDialog extends javax.swing.JDialog
{
	/**
	 * Supplies the button labels through the keys Button_OK and Button_Cancel.
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle( "resources/activation" );
	protected ParentFrame parent;

	private static String osName = System.getProperty("os.name");

	public ProxySettingsDialog(ParentFrame parent, boolean modal)
	{
		// The owner is also kept in a field, because setVisible reads its bounds and the button
		// handlers call setProxyEnabled on it.
		super( parent );
		this.parent = parent;
		initComponents();
		// On Mac the default positions are swapped: OK moves to x 210 on the right and Cancel to x
		// 117.
		if (osName.toLowerCase().startsWith("mac")) 
        {
        	okButton.setBounds(210, 108, 83, 26);
        	cancelButton.setBounds(117, 108, 83, 26);
        } 				
	}


    private void initComponents()
    {
        panel = new Panel();
        hostLabel = new JLabel();
        portLabel = new JLabel();
        hostField = new JTextField();
        portField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();
		DialogListener dialogListener = new DialogListener();

        // A one-cell GridLayout lets the panel fill the content pane. The panel itself has a null
        // layout, so every child needs explicit bounds.
        getContentPane().setLayout(new GridLayout(1, 0));

        setTitle("Proxy Server");
        addWindowListener(dialogListener);

        panel.setLayout(null);

        panel.setBackground(SystemColor.control);
        hostLabel.setHorizontalAlignment(JLabel.RIGHT);
        hostLabel.setText("Proxy Host:");
        hostLabel.setFocusable(false);
        panel.add(hostLabel);
        hostLabel.setBounds(18, 35, 82, 15);

        portLabel.setHorizontalAlignment(JLabel.RIGHT);
        portLabel.setText("Proxy Port:");
        panel.add(portLabel);
        portLabel.setBounds(18, 58, 82, 15);

        panel.add(hostField);
        hostField.setBounds(104, 35, 190, 20);

        panel.add(portField);
        portField.setBounds(104, 58, 81, 20);

        okButton.setLabel(bundle.getString("Button_OK"));
        okButton.addActionListener(dialogListener);
        panel.add(okButton);
        okButton.setBounds(117, 108, 83, 26);


        cancelButton.setLabel(bundle.getString("Button_Cancel"));
        cancelButton.addActionListener(dialogListener);
        panel.add(cancelButton);
        cancelButton.setBounds(210, 108, 83, 26);

		getContentPane().add(panel);
        // Only the size matters here; setVisible later replaces the location.
        setBounds(0, 0, 316, 174);
    }


protected Panel panel;
protected javax.swing.JLabel hostLabel;
protected javax.swing.JLabel portLabel;
protected javax.swing.JTextField hostField;
protected javax.swing.JTextField portField;
protected javax.swing.JButton okButton;
protected javax.swing.JButton cancelButton;

	private class DialogListener implements ActionListener, WindowListener
	{
		/** Action Handler */
		public void actionPerformed(ActionEvent e) 
		{
			// Sources are compared by identity with the two buttons, and any other source is
			// ignored.
			if (e.getSource() == okButton)
				applyProxy(e);
			else if (e.getSource() == cancelButton)
				resetProxy(e);
		}


    	public void windowActivated(WindowEvent e) 
    	{
    	}

    	public void windowClosed(WindowEvent e)
    	{
    	}

    	public void windowClosing(WindowEvent e)
    	{
    		// Closing is handled only for this dialog's own window.
    		if (e.getSource() == ProxySettingsDialog.this)
    			closeDialog(e);
    	}

    	public void windowDeactivated(WindowEvent e)
    	{
    	}

    	public void windowDeiconified(WindowEvent e) 
    	{
    	}

    	public void windowIconified(WindowEvent e)
    	{
    	}

    	public void windowOpened(WindowEvent e)
    	{
    	}
	}


    private void resetProxy(ActionEvent evt)
    {
		// Empty strings are stored instead of removing the keys, then the owner's proxy is
		// switched off.
		Properties props = System.getProperties();
        props.put("http.proxyHost", "");
        props.put("http.proxyPort", "");

        parent.setProxyEnabled(false);
        closeDialog(null);
    }


    private void applyProxy(ActionEvent evt)
    {
    	String proxyHostName = hostField.getText();
    	String proxyPort = portField.getText();
        // The host is written even when empty, and the port is stored as typed. Only an empty host
        // switches the owner's proxy flag off.
        if (proxyHostName != null)
        {
	    	System.setProperty("http.proxyHost", proxyHostName);
    		if (proxyPort != null)
    			System.setProperty("http.proxyPort", proxyPort);

    		if (proxyHostName.length() == 0)
    		{
	       		parent.setProxyEnabled(false);
	    	}
    	}

        closeDialog(null);
    }



    /** Close the dialog */
    private void closeDialog(WindowEvent evt)
    {
        // Hides the window first, then releases its native resources; the dialog is not reused
        // after this.
        setVisible (false);
	    dispose ();
    }


	@Override
	public void setVisible(boolean b)
	{
		if (b)
    	{
			Rectangle bounds = parent.getBounds();
			Rectangle abounds = getBounds();

	    	// Centers on the owner with integer division. For example, owner x 100 and width 800
	    	// with dialog width 316 give x = 100 + 484/2 = 342.
	    	setLocation ((int)(bounds.x + (bounds.width - abounds.width)/2),
		     			 (int)(bounds.y + (bounds.height - abounds.height)/2));
		}


		// Hiding, including from closeDialog, passes straight through without moving the dialog.
		super.setVisible(b);
	}
}
