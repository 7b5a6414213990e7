/*
 * Stand-in for the outside PDF library's text widget (app.pdfkit.core, used by FormFiller):
 * iText 2.1.7's TextField. An inactive widget is a static label: addTo flattens its appearance
 * onto the page; an active one becomes a text form field.
 */
package app.pdfkit.core;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import java.io.IOException;

public class TextWidget extends TextField {

    public boolean active = true;

    public TextWidget(PdfWriter writer, Rectangle box, String name) {
        super(writer, box, name);
    }

    public void addTo(FieldRef ref) throws IOException, DocumentException {
        if (active) {
            ref.stamper.addAnnotation(getTextField(), ref.page);
        } else {
            Rectangle r = getBox();
            ref.overContent().addTemplate(getAppearance(), r.getLeft(), r.getBottom());
        }
    }
}
