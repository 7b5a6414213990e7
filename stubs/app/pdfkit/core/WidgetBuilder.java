/*
 * Stand-in for the outside PDF library's widget builder (app.pdfkit.core, used by FormFiller).
 * It collects iText 2.1.7 BaseField properties and each create* builds the matching iText field
 * (TextField, PushbuttonField, RadioCheckField). Options use the old library's numbering
 * (MULTILINE = 4, as in iText 1.3) and are translated to the PDF /Ff bits when a field is built;
 * bits with no meaning there (0x200) are dropped.
 */
package app.pdfkit.core;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseField;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PushbuttonField;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import java.io.IOException;

public class WidgetBuilder extends BaseField {

    // legacy option bit i -> iText 2.1.7 flag
    private static final int[] OPTIONS = {READ_ONLY, REQUIRED, MULTILINE, DO_NOT_SCROLL, PASSWORD,
            FILE_SELECTION, DO_NOT_SPELL_CHECK, EDIT, COMB};

    // the iText 2.1.7 flags of the library's legacy option bits
    public static int legacyOptions(int options) {
        int o = 0;
        for (int i = 0; i < OPTIONS.length; i++)
            if ((options & (1 << i)) != 0)
                o |= OPTIONS[i];
        return o;
    }

    private int layout = PushbuttonField.LAYOUT_LABEL_ONLY;
    private int scaleMode = PushbuttonField.SCALE_ICON_ALWAYS;
    private String[] choices;
    private int selection;
    private String checkType = "4";
    private String onValue;
    private boolean checked;

    public WidgetBuilder(PdfWriter writer, Rectangle box, String name) {
        super(writer, box, name);
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setScaleMode(int mode) {
        this.scaleMode = mode;
    }

    public void setChoices(String[] choices) {
        this.choices = choices;
    }

    /** null or empty selects nothing; otherwise the first index is selected. */
    public void setSelectedChoices(int[] indexes) {
        selection = indexes == null || indexes.length == 0 ? -1 : indexes[0];
    }

    /** ZapfDingbats character: "4" check, "l" circle, "8" cross, "u" diamond, "n" square, "H" star. */
    public void setCheckType(String type) {
        checkType = type;
    }

    public void setOnValue(String value) {
        onValue = value;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private <T extends BaseField> T copy(T f) {
        f.setBackgroundColor(backgroundColor);
        f.setTextColor(textColor);
        f.setFont(font);
        f.setFontSize(fontSize);
        f.setBorderColor(borderColor);
        f.setBorderWidth(borderWidth);
        f.setBorderStyle(borderStyle);
        f.setVisibility(visibility);
        f.setAlignment(alignment);
        f.setRotation(rotation);
        f.setOptions(legacyOptions(options));
        return f;
    }

    public FormField createTextField() throws IOException, DocumentException {
        return new FormField(copy(new TextField(writer, box, fieldName)).getTextField(), fieldName);
    }

    private TextField choiceField() {
        TextField f = copy(new TextField(writer, box, fieldName));
        f.setChoices(choices);
        f.setChoiceSelection(selection);
        return f;
    }

    public FormField createComboField() throws IOException, DocumentException {
        return new FormField(choiceField().getComboField(), fieldName);
    }

    public FormField createListField() throws IOException, DocumentException {
        return new FormField(choiceField().getListField(), fieldName);
    }

    /** Push button; rotation 0, no template and no fit-to-bounds are iText's defaults. */
    public FormField createButton(int rotation, PdfTemplate template, boolean iconFitToBounds, Image image)
            throws IOException, DocumentException {
        PushbuttonField f = copy(new PushbuttonField(writer, box, fieldName));
        f.setRotation(rotation);
        f.setTemplate(template);
        f.setIconFitToBounds(iconFitToBounds);
        f.setLayout(layout);
        f.setScaleIcon(scaleMode);
        if (image != null)
            f.setImage(image);
        return new FormField(f.getField(), fieldName);
    }

    private RadioCheckField checkField() {
        RadioCheckField f = copy(new RadioCheckField(writer, box, fieldName, onValue));
        f.setCheckType("4l8unH".indexOf(checkType) + 1); // also sets ZapfDingbats
        f.setChecked(checked);
        return f;
    }

    public FormField createCheckField() throws IOException, DocumentException {
        return new FormField(checkField().getCheckField(), fieldName);
    }

    /** Kid widget of a radio group; the caller adds it with parent.addKid. Both arguments are unused. */
    public FormField createRadioField(FormField parent, int unused) throws IOException, DocumentException {
        return new FormField(checkField().getRadioField(), fieldName);
    }
}
