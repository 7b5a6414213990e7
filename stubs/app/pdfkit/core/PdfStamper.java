/*
 * Stand-in for the outside PDF library's stamper, as app.pdfkit names it (used by FormFiller and
 * MainFrame.stampDemoWatermark). It extends iText 2.1.7's com.lowagie.text.pdf.PdfStamper, so the
 * export's one stamper also serves ScriptBridge, which takes the iText type.
 */
package app.pdfkit.core;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfObject;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class PdfStamper extends com.lowagie.text.pdf.PdfStamper {

    public PdfStamper(PdfReader reader, OutputStream os) throws DocumentException, IOException {
        super(reader.unwrap(), os);
    }

    /** The document's form; init() reads the existing AcroForm (iText creates one when a field is added). */
    public AcroForm getAcroForm() {
        return new AcroForm();
    }

    public class AcroForm {
        public void init() {
            getAcroFields();
        }
    }

    /** Writes the dictionary's entries into the document info (iText 2.1.7 always rewrites /Producer). */
    public void setInfo(PdfDictionary info) {
        HashMap<String, String> m = new HashMap<>();
        for (Object k : info.getKeys()) {
            PdfObject v = info.get((com.lowagie.text.pdf.PdfName) k);
            m.put(com.lowagie.text.pdf.PdfName.decodeName(k.toString()), ((com.lowagie.text.pdf.PdfString) v).toUnicodeString());
        }
        setMoreInfo(m);
    }

    public FieldRef getFieldRef(int page) {
        return new FieldRef(this, page);
    }

    public void addField(FormField field, int page) {
        addAnnotation(field.unwrap(), page);
    }
}
