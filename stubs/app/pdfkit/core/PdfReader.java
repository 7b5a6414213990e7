/*
 * Stand-in for the outside PDF library's reader, as app.pdfkit names it (used by FormFiller and
 * MainFrame.stampDemoWatermark). It wraps iText 2.1.7's com.lowagie.text.pdf.PdfReader.
 */
package app.pdfkit.core;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import java.io.IOException;
import java.util.Map;

public class PdfReader {

    private final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(String path) throws IOException {
        this(new com.lowagie.text.pdf.PdfReader(path));
    }

    /** Wraps a reader that is already open (the export's reader). */
    public PdfReader(com.lowagie.text.pdf.PdfReader reader) {
        this.reader = reader;
    }

    public com.lowagie.text.pdf.PdfReader unwrap() {
        return reader;
    }

    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }

    /** The document info as a dictionary (a fresh copy, never null). */
    public PdfDictionary getInfo() {
        PdfDictionary d = new PdfDictionary();
        for (Object o : reader.getInfo().entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            d.put(new PdfName((String) e.getKey()), new com.lowagie.text.pdf.PdfString((String) e.getValue(), PdfObject.TEXT_UNICODE));
        }
        return d;
    }

    /** The MediaBox of a page (1-based). */
    public Rectangle getPageSize(int page) {
        return reader.getPageSize(page);
    }
}
