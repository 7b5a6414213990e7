// Stand-in for the obfuscated PDF library's form fields (a.a.d.a.bj): wraps iText 2.1.7's AcroFields.
package a.a.d.a;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import java.util.Vector;

public class bj {

    private final AcroFields fields;

    bj(AcroFields fields) {
        this.fields = fields;
    }

    public Vector<String> if_() { return new Vector<String>(fields.getFields().keySet()); }

    public float[] char_(String name) { return fields.getFieldPositions(name); }

    public int x(String name) { return fields.getFieldType(name); }

    // the field's j-th widget dictionary (read-only query)
    public PdfDictionary int__3(String name, int j) { return fields.getFieldItem(name).getWidget(j); }
}
