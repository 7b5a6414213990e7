/*
 * Offers one payload in two flavours, listed payload first. A receiver in the same JVM gets the
 * RowPayload object itself; any other receiver asks for stringFlavor and gets the values as one
 * tab-separated line.
 */
package app.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

// carries a RowPayload inside the JVM, and its values as text for everyone else
class StringTransferable implements Transferable {

    /**
     * The JVM-local MIME type hands over the object reference, with no serialization, and only
     * within this JVM.
     */
    static final DataFlavor PAYLOAD_FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + RowPayload.class.getName(), "RowPayload");

    private final RowPayload payload;

    StringTransferable(RowPayload payload) {
        this.payload = payload;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {PAYLOAD_FLAVOR, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return PAYLOAD_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (PAYLOAD_FLAVOR.equals(flavor)) {
            return payload;
        }
        if (!DataFlavor.stringFlavor.equals(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Values are joined with tabs and a null becomes empty text; for example, {"a", null, 3}
        // gives "a\t\t3".
        StringBuilder text = new StringBuilder();
        for (Object value : payload.getValues()) {
            if (text.length() > 0) {text.append('\t');}
            text.append(value == null ? "" : value);
        }
        return text.toString();
    }
}
