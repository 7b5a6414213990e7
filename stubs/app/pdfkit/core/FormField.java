/* Stand-in for the outside PDF library's form field (app.pdfkit.core, used by FormFiller): wraps iText 2.1.7's PdfFormField. */
package app.pdfkit.core;

import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfWriter;

public class FormField {

    private final PdfFormField field;
    private String name;

    public FormField(PdfFormField field, String name) {
        this.field = field;
        this.name = name;
    }

    public PdfFormField unwrap() {
        return field;
    }

    public static FormField createRadioGroup(PdfWriter writer, boolean noToggleToOff) {
        return new FormField(PdfFormField.createRadioButton(writer, noToggleToOff), null);
    }

    /** The field name (/T), not the annotation name (/NM). */
    public void setName(String name) {
        this.name = name;
        field.setFieldName(name);
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        field.setValueAsName(value);
    }

    public void setDefaultValue(String value) {
        field.setDefaultValueAsName(value);
    }

    public void setAppearanceState(String state) {
        field.setAppearanceState(state);
    }

    public void setToolTip(String tip) {
        field.setUserName(tip);
    }

    /** ORs the flags into /Ff. */
    public void setFieldFlags(int flags) {
        field.setFieldFlags(flags);
    }

    /** Sets /P and places the widget on that page when the stamper adds it (also as a kid). */
    public void setPage(int page) {
        field.setPage(page);
        field.setPlaceInPage(page);
    }

    public void addKid(FormField kid) {
        field.addKid(kid.field);
    }
}
