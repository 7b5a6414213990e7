/*
 * Tests File > Create fillable form, which turns a semicolon-separated description into
 * source_Fillable.pdf next to the source PDF. run writes an optional one-page A4 source PDF,
 * writes the description with @PDF@ replaced by that PDF's absolute path, runs the "main.fillable"
 * command on it, and returns the message of the dialog that follows. The tests then open the
 * output with PdfReader and check field names, types, widget positions, flags, options, actions
 * and fonts. When the source PDF or a usable line is missing, they expect the "main.fillable_none"
 * message instead.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.TreeSet;
import javax.imageio.ImageIO;
import org.junit.Test;

/** File > Create fillable form: an MS Access report description becomes <source>_Fillable.pdf */
public class FillableFormTest {

    /** Writes the description (line 2 = a new one-page PDF's path), runs the menu command on it, returns the message */
    static String run(File dir, String text, boolean withPdf) throws Exception {
        File pdf = new File(dir, "source.pdf");
        // Without this PDF, the @PDF@ path in the description points at a file that does not
        // exist.
        if (withPdf) {
            Document doc = new Document(PageSize.A4);
            PdfWriter.getInstance(doc, new FileOutputStream(pdf));
            doc.open();
            doc.add(new Paragraph("Source"));
            doc.close();
        }
        File report = new File(dir, "report.txt");
        // The description is written in the platform default charset. For this reason the font
        // test requires that charset to encode its Cyrillic field name.
        Files.write(report.toPath(), text.replace("@PDF@", pdf.getAbsolutePath()).getBytes(Charset.defaultCharset()));
        TestSupport.command(TestSupport.mainWindow(), "main.fillable", report);
        return TestSupport.messageOf(TestSupport.closeDialog(20000));
    }

    static String sample() {
        // The "\\Z" delimiter means end of input, so next() returns the whole resource as one
        // string.
        return new Scanner(FillableFormTest.class.getResourceAsStream("fillable-sample.txt"), "UTF-8").useDelimiter("\\Z").next();
    }

    @Test
    public void sampleBecomesAFillableForm() throws Exception {
        File dir = TestSupport.tempDir();
        // A 40 × 20 logo.png placed next to the description. The Logo button is expected to carry
        // an image entry in its appearance characteristics.
        BufferedImage logo = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(logo, "png", new File(dir, "logo.png"));
        File out = new File(dir, "source_Fillable.pdf");
        assertEquals(MainFrame.bundle.getString("main.fillable_done") + out.getPath(), run(dir, sample(), true));

        PdfReader r = new PdfReader(out.getPath());
        AcroFields af = r.getAcroFields();
        assertEquals("[Colour, CustomerName, InternalNote, Logo, Newsletter, Payment, PostCode, Remarks, Size]",
                new TreeSet<Object>(af.getFields().keySet()).toString());
        // name, type, lower left corner of the first widget (A4, twips / 20 - 1 from the top left)
        String[] names = { "CustomerName", "PostCode", "Remarks", "Colour", "Size", "Logo", "Payment", "Newsletter", "InternalNote" };
        // The first number is the AcroFields field type code: 1 push button, 2 check box, 3 radio,
        // 4 text, 5 list, 6 combo. The other two are x and y of the lower left corner.
        float[][] expected = { { 4, 224, 752 }, { 4, 224, 724 }, { 4, 71, 651 }, { 6, 71, 614 }, { 5, 224, 571 },
                { 1, 71, 479 }, { 3, 234, 528 }, { 2, 71, 448 }, { 4, 71, 404 } };
        for (int i = 0; i < names.length; i++) {
            // getFieldPositions returns page, llx, lly, urx and ury for each widget, so pos[0] is
            // the page, and it must be 1.
            float[] pos = af.getFieldPositions(names[i]);
            assertArrayEquals(names[i], expected[i], new float[] { af.getFieldType(names[i]), pos[1], pos[2] }, 0);
            assertEquals(1, pos[0], 0);
        }
        // Remarks has the multiline bit in its field flags, while CustomerName does not.
        assertTrue((af.getFieldItem("Remarks").getMerged(0).getAsNumber(PdfName.FF).intValue() & PdfFormField.FF_MULTILINE) != 0);
        assertEquals(0, af.getFieldItem("CustomerName").getMerged(0).getAsNumber(PdfName.FF).intValue() & PdfFormField.FF_MULTILINE);
        assertEquals("Enter the customer name", af.getFieldItem("CustomerName").getMerged(0).getAsString(PdfName.TU).toString());
        assertEquals(6, af.getFieldItem("InternalNote").getMerged(0).getAsNumber(PdfName.F).intValue()); // print + hidden
        assertArrayEquals(new String[] { "Red", "Green", "Blue" }, af.getListOptionExport("Colour"));
        assertArrayEquals(new String[] { "Small", "Medium", "Large", "X-Large" }, af.getListOptionExport("Size"));
        assertTrue(af.getFieldItem("Logo").getMerged(0).getAsDict(PdfName.MK).contains(PdfName.I));
        AcroFields.Item payment = af.getFieldItem("Payment");
        assertEquals(2, payment.size());
        // The two Payment widgets have the appearance states Off and Card, so the second option is
        // the one switched on.
        assertEquals("[/Off, /Card]", Arrays.asList(payment.getWidget(0).get(PdfName.AS), payment.getWidget(1).get(PdfName.AS)).toString());
        assertTrue(Arrays.asList(af.getAppearanceStates("Payment")).containsAll(Arrays.asList("Cash", "Card")));
        assertEquals("Yes", af.getField("Newsletter"));

        // the labels are drawn, not fields; the second runs JavaScript; every page says DEMO
        PdfArray annots = r.getPageN(1).getAsArray(PdfName.ANNOTS);
        // The link annotation is the last entry in the page's Annots array. Its rectangle and its
        // JavaScript alert action come from the description.
        PdfDictionary link = annots.getAsDict(annots.size() - 1);
        assertEquals(PdfName.LINK, link.get(PdfName.SUBTYPE));
        assertEquals("[99, 444, 243, 461]", link.get(PdfName.RECT).toString());
        assertEquals("app.alert('Please fill in all fields')", link.getAsDict(PdfName.A).getAsString(PdfName.JS).toUnicodeString());
        StringBuilder streams = new StringBuilder();
        // Labels are drawn text, not fields. Every stream in the file is therefore gathered, in
        // case the text sits in a separate stream and not in the page content.
        for (int i = 1; i < r.getXrefSize(); i++) {
            PdfObject o = r.getPdfObject(i);
            if (o instanceof PRStream) streams.append(new String(PdfReader.getStreamBytes((PRStream) o), "ISO-8859-1"));
        }
        assertTrue(streams.indexOf("(Customer name:)") >= 0 && streams.indexOf("(Click for help)") >= 0);
        assertTrue(new String(r.getPageContent(1), "ISO-8859-1").contains("(DEMO)"));
    }

    @Test
    public void missingSourcePdfOrBadLineIsAnError() throws Exception {
        File dir = TestSupport.tempDir();
        // With no source PDF, the command reports that nothing was made and writes no output.
        assertEquals(MainFrame.bundle.getString("main.fillable_none"), run(dir, sample(), false));
        assertFalse(new File(dir, "source_Fillable.pdf").exists());
        // A description whose only data line cannot be read gives the same message.
        assertEquals(MainFrame.bundle.getString("main.fillable_none"), run(dir, "header\n@PDF@\nno field\n", true));
    }

    /** A line may stop after its last filled column; a hidden text field is hidden; a radio group may end the file */
    @Test
    public void shortLineHiddenTextFieldAndRadioGroupAtTheEnd() throws Exception {
        // The shared columns of a radio option line: visible, position and size in twips, and
        // style values. The option's own on-state and export value follow it in each line.
        String box = ";True;4700;6000;260;260;1;16777215;1;1;0;0;;10;False;0;0;";
        // Note's fourth column is False and its line stops right after its last filled columns.
        // Pay is a radio group whose Cash and Card lines end the text.
        String text = "header\n@PDF@\n1;109;Note;False;1440;1440;2880;340;1;16777215;1;1;0;0;Arial;10;False;0;0;1;;\n"
                + "1;107;Pay;True;4500;5800;2880;1300;0;16777215;0;0;0;0;Arial;10;False;0;0;0;;;-\n"
                + "1;105;Cash" + box + "False;;;Cash\n1;105;Card" + box + "True;;;Card\n";
        File dir = TestSupport.tempDir();
        File out = new File(dir, "source_Fillable.pdf");
        assertEquals(MainFrame.bundle.getString("main.fillable_done") + out.getPath(), run(dir, text, true));
        AcroFields af = new PdfReader(out.getPath()).getAcroFields();
        // The flags value 6 shows that a text field described as not visible is still written, but
        // hidden.
        assertEquals(6, af.getFieldItem("Note").getMerged(0).getAsNumber(PdfName.F).intValue()); // print + hidden
        // Both option lines become widgets of Pay, even though the group is last in the file.
        assertEquals(2, af.getFieldItem("Pay").size());
    }

    /** An installed font is embedded: Cp1250 when the field name fits it, else Identity-H; unknown names use Helvetica */
    @Test
    public void installedFontFollowsTheScript() throws Exception {
        MainFrame frame = TestSupport.mainWindow();
        // The test is skipped unless DejaVu Sans is installed and the default charset can encode
        // the Cyrillic name.
        assumeTrue(Arrays.asList(frame.fontFamilies).contains("DejaVu Sans")
                && Charset.defaultCharset().newEncoder().canEncode("Имя"));
        // Field line columns, with %s standing for the font name.
        String line = ";True;1440;1440;2880;340;1;16777215;1;1;0;0;%s;10;False;0;0;1;;;-\n";
        String text = "header\n@PDF@\n1;109;Kunde" + String.format(line, "DejaVu Sans") + "1;109;Имя"
                + String.format(line, "DejaVu Sans") + "1;109;Other" + String.format(line, "NoSuchFont");
        File dir = TestSupport.tempDir();
        run(dir, text, true);
        PdfReader r = new PdfReader(new File(dir, "source_Fillable.pdf").getPath());
        AcroFields af = r.getAcroFields();
        PdfDictionary fonts = r.getCatalog().getAsDict(PdfName.ACROFORM).getAsDict(PdfName.DR).getAsDict(PdfName.FONT);
        PdfDictionary[] used = new PdfDictionary[3];
        String[] names = { "Kunde", "Имя", "Other" };
        for (int i = 0; i < 3; i++) {
            String da = af.getFieldItem(names[i]).getMerged(0).getAsString(PdfName.DA).toString();
            // The default appearance starts with the font resource name. For example, "/F1 10 Tf 0
            // g" gives substring(1, 3) = "F1", which is then looked up in the AcroForm font
            // resources.
            used[i] = fonts.getAsDict(new PdfName(da.substring(1, da.indexOf(' '))));
        }
        assertEquals(PdfName.TRUETYPE, used[0].get(PdfName.SUBTYPE));
        // Kunde fits Cp1250, so its TrueType font has an Encoding dictionary and a FontDescriptor
        // instead of a plain encoding name.
        assertTrue(used[0].get(PdfName.ENCODING).isDictionary()); // Cp1250 differences, not WinAnsi
        assertTrue(used[0].contains(PdfName.FONTDESCRIPTOR));
        // Имя does not fit Cp1250 and uses Identity-H, while the unknown font name falls back to
        // Helvetica.
        assertEquals("/Identity-H", used[1].get(PdfName.ENCODING).toString());
        assertEquals("/Helvetica", used[2].get(PdfName.BASEFONT).toString());
    }
}
