package app.licensing;

import javax.swing.JFrame;

// A window that offers proxy settings; ProxySettingsDialog switches its "use proxy" option off.
public abstract class ParentFrame extends JFrame {

    public abstract void setProxyEnabled(boolean on);
}
