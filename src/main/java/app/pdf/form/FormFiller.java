/*
 * Turns a semicolon-separated description file into a fillable PDF: the first line is skipped, the
 * second names a source PDF that is stamped into a copy ending in "_Fillable.pdf", and each later
 * line describes one form element. fillForm reads the file line by line, parses each line's
 * columns into variables that live across the loop, converts twip positions to PDF points, and
 * builds a widget by type code through WidgetBuilder or TextWidget before adding it to the
 * stamper. Radio groups span several lines: a group line creates a parent field, the following
 * button lines attach kids to it, and the group is added to the page once a line of another type
 * or the end of file follows. loadFont maps a font name and style to a BaseFont; it uses config
 * and the static Helvetica fonts, which fillForm sets before any line is parsed, and falls back to
 * those Helvetica fonts.
 */
package app.pdf.form;

import app.ui.MainFrame;

import app.pdfkit.core.WidgetBuilder;
import app.pdfkit.core.TextWidget;
import app.pdfkit.core.FieldRef;
import app.pdfkit.core.FormField;
import app.pdfkit.core.PdfStamper;
import app.pdfkit.core.PdfReader;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * Holds the MainFrame passed to fillForm in config, so loadFont can read its font family list;
 * loadFont therefore needs fillForm to have run first on the same instance.
 */
public class FormFiller {

    /* member vars */
    MainFrame config;

    /* statics */
    static BaseFont defaultFont = null;
    /**
     * The four Helvetica variants are static and reassigned on every fillForm call, so all
     * instances share them; loadFont picks one of them whenever no matching system font is found.
     */
    static BaseFont helvetica = null;
    static BaseFont helveticaBold = null;
    static BaseFont helveticaOblique = null;
    static BaseFont helveticaBoldOblique = null;

    /********************************************************
     * fillForm
     ********************************************************/
    public boolean fillForm(MainFrame Config, File ReportFile) {

        config = Config;

        BufferedReader in = null;
        PdfReader pdfReader = null;
        PdfStamper pdfStamper = null;
        PdfWriter writer = null;
        String line = null;
        BaseFont symbolFont = null;

        // load the symbol font
        try {
            // A failure here is swallowed and leaves symbolFont null, which the radio and check
            // buttons below then get as their font.
            symbolFont = BaseFont.createFont("ZapfDingbats", "winansi", false);
        } catch (Exception ez) {
        }

        String outPdfName = null;
        try {
            // These four loads share one try block, so an exception in one of them leaves it and
            // any variant after it unassigned.
            helvetica = BaseFont.createFont("Helvetica", "Cp1252", false);
            helveticaBold = BaseFont.createFont("Helvetica-Bold", "Cp1252", false);
            helveticaOblique = BaseFont.createFont("Helvetica-Oblique", "Cp1252", false);
            helveticaBoldOblique = BaseFont.createFont("Helvetica-BoldOblique", "Cp1252", false);

            defaultFont = helvetica;
        } catch (Exception e) {
        }

        try {
            in = new BufferedReader(new FileReader(ReportFile));
            // These variables are declared outside the loop, so a property parsed on one line
            // stays in force for later lines whenever its column holds a single space; only
            // toolTip is cleared per line.
            int lineID = 0;
            int pageID = 0;
            int fontSize = 0;
            int alignment = 0;
            Color BackColor = null;
            Color borderColor = null;
            Color fontColor = null;
            String imageFileName = "";

            int LineWidth = 0;
            String calculation = "";
            String defaultVal = "";
            String toolTip = "";

            Boolean visible = false;
            Boolean checked = false;

            TextWidget field = null;
            WidgetBuilder builder = null;
            FormField parentField = null;
            FormField formfield = null;
            FieldRef fieldRef = null;

            int borderStyle = 0;
            int borderEffect = 0;
            int fontWeight = 0;

            int fieldtyp = 0;
            int oldfieldtyp = 0;
            int oldpageID = 0;

            int choiceCount = 0;

            // key value of document properties
            PdfDictionary docProps = null;
            String[] choiceValues = null;

            // lineID counts the lines read, so 0 is the header, 1 is the source path and every
            // higher value is a field line.
            while ((line = in.readLine()) != null) {
                toolTip = null;
                // skip the header line
                if (lineID == 0) {
                    lineID++;
                    continue;
                }

                // The stamper, writer and output name are created only here, so every field line
                // depends on this second line having been read successfully.
                if (lineID == 1) {

                    // the second line holds the path of the source Pdf
                    pdfReader = new PdfReader(line);
                    // The extension of the source path is replaced, for example "/docs/report.pdf"
                    // becomes "/docs/report_Fillable.pdf"; a path without a dot makes lastIndexOf
                    // return -1, substring throws, and fillForm returns false.
                    outPdfName = line.substring(0, line.lastIndexOf('.')) + "_Fillable.pdf";
                    pdfStamper = new PdfStamper(pdfReader, new FileOutputStream(outPdfName));
                    writer = pdfStamper.getWriter();
                    pdfStamper.getAcroForm().init();

                    // The watermark is stamped before any field is added, and only when the
                    // frame's demo flag is set.
                    if (config.demoMode)
                        MainFrame.stampDemoWatermark(pdfStamper, pdfReader);

                    // we now set our keys in the document properties
                    docProps = pdfReader.getInfo();
                    // The document properties are changed only when the source PDF has an info
                    // dictionary; otherwise the output keeps no new author, subject, producer or
                    // creator entries.
                    if (docProps != null) {
                        docProps.put(PdfName.AUTHOR, new PdfString("Example Vendor"));
                        docProps.put(PdfName.SUBJECT, new PdfString("MS Access Report"));
                        docProps.put(PdfName.PRODUCER, new PdfString(
                                "FormMaker by Example Vendor"));
                        docProps.put(PdfName.CREATOR, new PdfString("FormMaker"));
                        pdfStamper.setInfo(docProps);
                    }
                } else {
                    /**
                     * Our Coordinate with 0/0 is in the TOP/LEFT area, the Pdf has its origin on the
                     * BOTTOM/LEFT side. so we have to adapt this..
                     **/

                    String parsedLine[] = line.split(";", -1);

                    // Columns 0 to 8 are parsed without a blank check, so a non-numeric value
                    // there throws NumberFormatException and ends the whole fill with false.
                    pageID = Integer.parseInt(parsedLine[0]);
                    fieldtyp = Integer.parseInt(parsedLine[1]);
                    String fieldName = parsedLine[2];

                    // Only the exact strings "Falsch" and "False" count as hidden; any other
                    // value, including an empty one, makes the field visible.
                    if (parsedLine[3].equals("Falsch") || parsedLine[3].equals("False")) {
                        visible = false;
                    } else {
                        visible = true;
                    }

                    int left = Integer.parseInt(parsedLine[4]);
                    int top = Integer.parseInt(parsedLine[5]);
                    int widthInTwip = Integer.parseInt(parsedLine[6]);
                    int heightInTwip = Integer.parseInt(parsedLine[7]);
                    int hasPropertiesFlag = Integer.parseInt(parsedLine[8]);

                    // try to set all properties, regardless if we have them all or not

                    // fillbackgroundcolor
                    if (!parsedLine[9].equals(" ")) {
                        BackColor = toColor(Integer.parseInt(parsedLine[9]));
                    }

                    // brdstyle
                    if (!parsedLine[10].equals(" ")) {
                        borderStyle = Integer.parseInt(parsedLine[10]);
                    }

                    // brdwidth
                    if (!parsedLine[11].equals(" ")) {
                        // A border width of 0 in the file is raised to 1, so an explicitly given
                        // width is never zero at this point.
                        LineWidth = Integer.parseInt(parsedLine[11]);
                        if (LineWidth == 0)
                            LineWidth = 1;
                    }

                    // Border color
                    if (!parsedLine[12].equals(" ")) {
                        // toColor unpacks the packed integer into red, green and blue bytes.
                        borderColor = toColor(Integer.parseInt(parsedLine[12]));
                    }

                    // Alignment / image file name

                    if (!parsedLine[13].equals(" ")) {
                        // Column 13 is shared: for the image type 104 it holds the image file
                        // name, for every other type a border effect number that later overrides
                        // the border style.
                        if (fieldtyp != 104) {
                            borderEffect = Integer.parseInt(parsedLine[13]);
                        } else {
                            imageFileName = parsedLine[13];
                        }
                    }

                    // fontname
                    String fontName = parsedLine[14];

                    // fontSize
                    if (!parsedLine[15].equals(" ")) {
                        fontSize = Integer.parseInt(parsedLine[15]);
                    }

                    // italic
                    String fItalic = parsedLine[16];
                    Boolean isItalic = false;
                    // Italic uses the same words as the visibility column, but an empty column
                    // counts as not italic here.
                    if (!fItalic.isEmpty() && !(fItalic.equals("Falsch") || fItalic.equals("False"))) {
                        isItalic = true;
                    }

                    // fontWeight
                    if (!parsedLine[17].equals(" ")) {
                        fontWeight = Integer.parseInt(parsedLine[17]);
                    }

                    // fontColor
                    if (!parsedLine[18].equals(" ")) {
                        fontColor = toColor(Integer.parseInt(parsedLine[18]));
                    }

                    // alignment, or the checked state for radio and check buttons
                    if (!parsedLine[19].equals(" ")) {
                        // For radio and check buttons column 19 holds the checked state, for all
                        // other types the alignment number; the one not parsed keeps its earlier
                        // value.
                        if (((fieldtyp == 105)) || (fieldtyp == 106)) {
                            if ((parsedLine[19].equals("Falsch")) || (parsedLine[19].equals("False")))
                                checked = false;
                            else
                                checked = true;
                        } else
                            alignment = Integer.parseInt(parsedLine[19]);
                    }

                    // tooltip
                    if (!parsedLine[20].equals(" ") || parsedLine[20].length() == 0) {
                        // Any value other than a single space is taken, an empty one included;
                        // later code uses the tooltip only when it is longer than one character.
                        toolTip = parsedLine[20];
                    }

                    // dynamicfieldaction
                    if (!parsedLine[21].equals(" ") || parsedLine[21].length() == 0) {
                        calculation = parsedLine[21];
                    }

                    // defaultvalue / fixed value
                    if (parsedLine.length > 22) {
                        defaultVal = parsedLine[22];

                        // Values for comboboxes or listboxes
                        if ((fieldtyp == 110) || (fieldtyp == 111)) {
                            // For combo and list boxes every column from index 22 on becomes a
                            // choice, so the default value is also the first choice; 25 columns,
                            // for example, give three choices taken from indexes 22, 23 and 24,
                            // with double quotes removed.
                            choiceCount = parsedLine.length - 22;
                            choiceValues = new String[choiceCount];

                            for (int z = 0; z < choiceCount; z++)
                                choiceValues[z] = parsedLine[22 + z].replace("\"", "");
                        }
                    }

                    // The field reference and page size are fetched per line because each line
                    // names its own page in column 0.
                    fieldRef = pdfStamper.getFieldRef(pageID);
                    Rectangle pageRect = pdfReader.getPageSize(pageID);

                    // twips are converted to points with integer division
                    float coordX1 = left / 20 - 1;
                    // The file measures from the top of the page while PDF measures from the
                    // bottom, so the top offset and the height are subtracted from the page top;
                    // with a page top of 842, top 2000 and height 400 this gives 842 - 101 - 20 =
                    // 721, and coordY2 becomes 741.
                    float coordY1 = pageRect.getTop() - (top / 20 + 1) - heightInTwip / 20;
                    int widthInAPI = widthInTwip / 20; // needed to define position of
                                                       // Widget Image
                    float coordX2 = coordX1 + widthInAPI;
                    int heightInAPI = heightInTwip / 20; // needed to define position of
                                                         // Widget Image
                    float coordY2 = coordY1 + heightInAPI;

                    // A zero properties flag drops the background color for this line, though the
                    // next line may set one again from column 9.
                    if (hasPropertiesFlag == 0) // seems to be no properties
                    {
                        BackColor = null;
                    }

                    // Border style 0 removes the border color and width; any other value is
                    // shifted down by one before being passed to the builders.
                    if (borderStyle == 0) {
                        borderColor = null;
                        LineWidth = 0;
                    } else
                        borderStyle--;

                    // the value of column 13 overrides the border style
                    if (borderEffect == 1)
                        borderStyle = 3;
                    else if (borderEffect == 2)
                        borderStyle = 2;
                    else if (borderEffect == 3)
                        borderStyle = 2;

                    // textFont stays null when column 14 is empty, and the builders then get a
                    // null font.
                    BaseFont textFont = null;
                    if (fontName != null && fontName.length() > 0) {
                        textFont = loadFont(fontName, fontSize, fontWeight, isItalic, fieldName);
                    }

                    // radio and check buttons are always 13x13 points,
                    // placed near the field's position
                    if (fieldtyp == 105 || fieldtyp == 106) {
                        if (widthInAPI < 13) {
                            coordX1 = coordX1 - (float) ((13 - widthInAPI) / 2);
                            widthInAPI = 13; // making it all 13x13 points
                            coordX2 = coordX1 + widthInAPI;

                        }
                        if (heightInAPI < 13) {
                            coordY1 = coordY1 - (float) ((13 - heightInAPI) / 2);
                            heightInAPI = 13; // making it all 13x13 points
                            coordY2 = coordY1 + heightInAPI;
                        }
                        if (widthInAPI > 13) {
                            coordX1 = coordX1 + (float) ((widthInAPI - 13) / 2);
                            widthInAPI = 13; // making it all 13x13 points
                            coordX2 = coordX1 + widthInAPI;

                        }
                        if (heightInAPI > 13) {
                            coordY1 = coordY1 + (float) ((heightInAPI - 13) / 2);
                            heightInAPI = 13; // making it all 13x13 points
                            coordY2 = coordY1 + heightInAPI;
                        }
                    }

                    Rectangle rectNew = new Rectangle(coordX1, coordY1, coordX2, coordY2);

                    // a pending radio group is added to the page once its buttons are done
                    if (parentField != null && fieldtyp != 105) {
                        if (oldfieldtyp == 105)
                            pdfStamper.addField(parentField, oldpageID);
                        if (fieldtyp == 100 && oldfieldtyp != 107)
                            parentField = null;
                    }

                    // field is reset so a leftover widget from an earlier line is never reused
                    // when this line builds none.
                    field = null;
                    switch (fieldtyp) {

                    // ===================
                    // Text
                    // ===================

                        case 100: // Textinputfield
                            // Hidden text input lines create nothing at all, unlike the other
                            // types, which create the field and set visibility mode 1.
                            if (visible) {

                                field = new TextWidget(writer, rectNew, fieldName);
                                field.setBackgroundColor(BackColor); // fillbackgroundcolor
                                field.setTextColor(fontColor); // fontColor
                                field.setFont(textFont);
                                field.setFontSize(fontSize); // fontSize
                                // The widget's initial text is the field name itself, not the
                                // default value from column 22.
                                field.setText(fieldName);
                                field.active = false;

                                field.setBorderColor(borderColor); // brdcolor
                                field.setBorderWidth((float) LineWidth); // brdwidth
                                field.setBorderStyle(borderStyle); // brdstyle

                                if ((alignment == 1) || (alignment == 0))
                                    field.setAlignment(0); // Left alignment
                                else if (alignment == 2)
                                    field.setAlignment(1); // Center alignment
                                else if (alignment == 3)
                                    field.setAlignment(2); // Right alignment

                                // The widget is added through the page's field reference rather
                                // than through pdfStamper.addField as in the other cases.
                                field.addTo(fieldRef);

                                // the calculation is added as a JavaScript annotation
                                if (calculation != null && calculation.length() > 1) {
                                    PdfAction javaScriptAction = PdfAction.javaScript(calculation, writer, true);
                                    PdfAnnotation annotation = new PdfAnnotation(writer, coordX1, coordY1, coordX2, coordY2, javaScriptAction);
                                    pdfStamper.addAnnotation(annotation, pageID);
                                }

                            }
                            break;

                        // ===================
                        // Picture
                        // ===================

                        case 104: // Image field
                            // An image field is built as a push button whose image is set when it
                            // is created below.
                            builder = new WidgetBuilder(writer, rectNew, fieldName);
                            Image widgetImage = null;

                            builder.setBackgroundColor(BackColor);
                            builder.setTextColor(fontColor);
                            builder.setFont(textFont);
                            builder.setFontSize((float) fontSize);

                            builder.setBorderColor(borderColor);
                            builder.setBorderWidth(LineWidth);
                            builder.setBorderStyle(borderStyle);

                            // Visibility mode 1 is applied only when column 3 marked the field as
                            // hidden; visible fields keep the builder's own setting.
                            if (!visible)
                                builder.setVisibility(1);

                            // File alignment numbers 0 and 1 both map to builder alignment 0, 2
                            // maps to 1 and 3 maps to 2; other values leave the builder's
                            // alignment unchanged.
                            if ((alignment == 1) || (alignment == 0))
                                builder.setAlignment(0); // Left alignment
                            else if (alignment == 2)
                                builder.setAlignment(1); // Center alignment
                            else if (alignment == 3)
                                builder.setAlignment(2); // Right alignment

                            boolean imageLoadOK = true;
                            // the image is looked up in the folder of the output document
                            if (imageFileName != null && imageFileName.length() > 0) {
                                try {
                                    // If the image cannot be loaded, widgetImage stays null,
                                    // scaling is skipped and the button is still created without
                                    // an image.
                                    File outputDoc = new File(outPdfName);
                                    String homedir = outputDoc.getParent();
                                    widgetImage = Image.getInstance(homedir + "/" + imageFileName);
                                } catch (Exception e) {
                                    // image not found, abort image handling here
                                    imageLoadOK = false;
                                }

                                if (widgetImage != null) {
                                    // scale the image to the size of the field
                                    float iWidth = widgetImage.getWidth();
                                    float iHeight = widgetImage.getHeight();
                                    float col_width_str = widthInAPI;
                                    float col_height_str = heightInAPI;
                                    float scale = 1;
                                    float border;

                                    // The border is subtracted on both sides, so a line width of 1
                                    // removes 2 points from each dimension of the field.
                                    if (LineWidth > 0)
                                        border = 2 * LineWidth;
                                    else
                                        border = 0;

                                    // The larger ratio wins so the image fits both ways with its
                                    // aspect ratio kept; a 200 x 100 image in a 100 x 60 field
                                    // with width 1 gives max(200 / 98, 100 / 58) = 2.04 and is
                                    // scaled to about 98 x 49.
                                    scale = (float) Math.max(iWidth / (col_width_str - border),
                                            iHeight / (col_height_str - border));

                                    if (scale > 1.0f || scale < 1.0f)
                                        widgetImage.scaleAbsolute(iWidth / scale, iHeight / scale);

                                    builder.setLayout(2);
                                    builder.setScaleMode(1);
                                }
                            }

                            // A tooltip is attached only after creation, since it is set on the
                            // finished field rather than on the builder.
                            formfield = builder.createButton(0, null, false, widgetImage);

                            // helpline
                            if (toolTip != null && toolTip.length() > 1) {
                                formfield.setToolTip(toolTip);
                            }

                            pdfStamper.addField(formfield, pageID);
                            break;

                        // ===================
                        // Text field
                        // ===================

                        case 109:
                            // Text fields share the common styling of the other builder-based
                            // types; alignment 4 does not set an alignment but ORs an extra option
                            // bit into the builder's options.
                            builder = new WidgetBuilder(writer, rectNew, fieldName);
                            builder.setBackgroundColor(BackColor);
                            builder.setTextColor(fontColor);
                            builder.setFont(textFont);
                            builder.setFontSize((float) fontSize);
                            builder.setBorderColor(borderColor); // brdcolor
                            builder.setBorderWidth(LineWidth); // brdwidth
                            builder.setBorderStyle(borderStyle);

                            if (!visible)
                                builder.setVisibility(1);

                            if ((alignment == 1) || (alignment == 0))
                                builder.setAlignment(0); // Left alignment
                            else if (alignment == 2)
                                builder.setAlignment(1); // Center alignment
                            else if (alignment == 3)
                                builder.setAlignment(2); // Right alignment
                            else if (alignment == 4)
                                builder.setOptions(builder.getOptions() | 0x200);
                            formfield = builder.createTextField();

                            // helpline
                            if (toolTip != null && toolTip.length() > 1) {
                                formfield.setToolTip(toolTip);
                            }

                            pdfStamper.addField(formfield, pageID);
                            break;

                        case 110: // Combobox
                            builder = new WidgetBuilder(writer, rectNew, fieldName);

                            builder.setBackgroundColor(BackColor);
                            builder.setTextColor(fontColor);
                            builder.setFont(textFont);
                            builder.setFontSize((float) fontSize);

                            builder.setBorderColor(borderColor); // brdcolor
                            builder.setBorderWidth(LineWidth); // brdwidth
                            builder.setBorderStyle(borderStyle);

                            if (!visible)
                                builder.setVisibility(1);

                            // choiceValues may come from an earlier line if this line has no
                            // column 22, and no choice is preselected.
                            builder.setChoices(choiceValues);
                            builder.setSelectedChoices(null);
                            formfield = builder.createComboField();

                            formfield.setPage(pageID);
                            pdfStamper.addField(formfield, pageID);
                            break;

                        case 111: // Listbox
                            builder = new WidgetBuilder(writer, rectNew, fieldName);
                            builder.setBackgroundColor(BackColor);
                            builder.setTextColor(fontColor);
                            builder.setFont(textFont);
                            builder.setFontSize((float) fontSize);
                            builder.setBorderColor(borderColor); // brdcolor
                            builder.setBorderWidth(LineWidth); // brdwidth
                            builder.setBorderStyle(borderStyle);

                            if (!visible)
                                builder.setVisibility(1);

                            builder.setChoices(choiceValues);
                            builder.setSelectedChoices(null);
                            formfield = builder.createListField();

                            formfield.setPage(pageID);
                            pdfStamper.addField(formfield, pageID);
                            break;

                        // ===================
                        // Text field with option flag 4
                        // ===================

                        case 112:
                            // Identical to the text field case except that options start at 4
                            // before the alignment step may OR in the extra bit.
                            builder = new WidgetBuilder(writer, rectNew, fieldName);
                            builder.setBackgroundColor(BackColor);
                            builder.setTextColor(fontColor);
                            builder.setFont(textFont);
                            builder.setFontSize((float) fontSize);
                            builder.setBorderColor(borderColor); // brdcolor
                            builder.setBorderWidth(LineWidth); // brdwidth
                            builder.setBorderStyle(borderStyle);
                            builder.setOptions(4);

                            if (!visible)
                                builder.setVisibility(1);

                            if ((alignment == 1) || (alignment == 0))
                                builder.setAlignment(0); // Left alignment
                            else if (alignment == 2)
                                builder.setAlignment(1); // Center alignment
                            else if (alignment == 3)
                                builder.setAlignment(2); // Right alignment
                            else if (alignment == 4)
                                builder.setOptions(builder.getOptions() | 0x200);
                            formfield = builder.createTextField();

                            // helpline
                            if (toolTip != null && toolTip.length() > 1) {
                                formfield.setToolTip(toolTip);
                            }

                            pdfStamper.addField(formfield, pageID);
                            break;

                        // ===================
                        // Radio and check buttons
                        // ===================
                        case 105: // radio button, added as a kid of the current radio group
                            // A radio button line with no pending group is ignored; each button
                            // widget takes the group's name rather than its own column 2 name.
                            if (parentField != null) {

                                builder = new WidgetBuilder(writer, rectNew, parentField.getName());
                                builder.setBackgroundColor(BackColor);
                                builder.setTextColor(fontColor);
                                builder.setFont(symbolFont);
                                builder.setFontSize((float) fontSize);
                                builder.setBorderColor(borderColor);
                                // A thicker border is used when a style above 1 has no border
                                // color; because LineWidth is shared, the increase also carries to
                                // later lines unless column 11 sets a new width.
                                if (borderStyle > 1 && borderColor == null)
                                    LineWidth++;
                                builder.setBorderWidth(LineWidth);
                                builder.setBorderStyle(borderStyle);
                                builder.setCheckType("l");
                                // The default value column serves as the button's on value, so
                                // every button in a group needs a distinct value there to be told
                                // apart.
                                builder.setOnValue(defaultVal);

                                if (!visible)
                                    builder.setVisibility(1);

                                formfield = builder.createRadioField(parentField, 1);

                                // A checked button sets value, default value and appearance state
                                // to its on value so the group opens with this button selected.
                                if (checked) {
                                    formfield.setValue(defaultVal);
                                    formfield.setDefaultValue(defaultVal);
                                    formfield.setAppearanceState(defaultVal);
                                }

                                formfield.setPage(pageID);
                                // The button is only attached to the group here; the group itself
                                // reaches the page when the next non-radio line or the end of file
                                // is processed.
                                parentField.addKid(formfield);
                            }
                            break;

                        case 106: // standalone check button
                            // A check button is a standalone field under its own name, added to
                            // its page at once, with its on value taken from the default value
                            // column.
                            builder = new WidgetBuilder(writer, rectNew, fieldName);

                            builder.setBackgroundColor(BackColor);
                            builder.setTextColor(fontColor);
                            builder.setFont(symbolFont);
                            builder.setFontSize((float) fontSize);
                            builder.setBorderColor(borderColor);
                            builder.setBorderWidth(LineWidth);
                            builder.setBorderStyle(borderStyle);
                            builder.setCheckType("4");
                            builder.setOnValue(defaultVal);

                            if (!visible)
                                builder.setVisibility(1);

                            builder.setChecked(checked);
                            formfield = builder.createCheckField();

                            formfield.setPage(pageID);
                            pdfStamper.addField(formfield, pageID);
                            break;

                        case 107: // RadioButton as parent
                            // The group starts with an empty value and is not added to the page
                            // here; the radio button lines that follow attach to it as kids.
                            parentField = FormField.createRadioGroup(writer, false);
                            parentField.setName(fieldName);
                            parentField.setDefaultValue("");
                            parentField.setValue("");

                            // helpline
                            if (toolTip != null && toolTip.length() > 1) {
                                parentField.setToolTip(toolTip);
                            }
                            // Hidden groups get field flags 6 instead of the widget visibility
                            // mode used by the other types.
                            if (!visible)
                                parentField.setFieldFlags(6);
                            break;

                    } // end switch

                } // end else

                // The type and page of the line just processed are kept so the next line can tell
                // whether a radio group has ended and on which page to add it.
                oldfieldtyp = fieldtyp;
                oldpageID = pageID;

                lineID++;

            } // end  while ((line = in.readLine()) != null)

            // a radio group that ends the file
            if (parentField != null && oldfieldtyp == 105)
                pdfStamper.addField(parentField, pageID);

        } catch (Exception e) {
            // Any parsing or PDF error stops the whole fill and returns false, but the finally
            // block still closes the files.
            e.printStackTrace();
            return false;
        } finally {
            // close the reader and the output document
            if (in != null) {
                // The stamper is closed inside the reader check, so it is closed only if the
                // description file was opened; any error while closing is ignored.
                try {
                    in.close();
                    pdfStamper.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached only when no exception escaped the parsing loop.
        return true;
    }

    public Color toColor(int color) {
        Color col = null;
        // The integer holds red in the lowest byte, green in the next and blue in the third, so
        // 255 gives (255, 0, 0) and 16711680 gives (0, 0, 255).
        col = new Color(color & 255, (color >> 8) & 255, (color >> 16) & 255);
        return col;
    }

    /********************************************************
     * loadFont with parameters fontname,size,isBold,isItalic and if we use cp1250
     *******************************************************
     * @param cp1250 text whose script decides between Cp1250 and Identity-H
     */
    public BaseFont loadFont(String fontname, int size, int isBold, boolean isItalic, String cp1250) {

        // Font.PLAIN and pdfFontStyle 0 remain when neither bold nor italic applies; any weight
        // above zero counts as bold.
        int fontStyle = Font.PLAIN;
        int pdfFontStyle = 0;
        BaseFont textFont = null;

        // check if we have a bold/italic modifier
        if (isBold > 0 && (!isItalic)) {
            fontStyle = Font.BOLD;
            pdfFontStyle = 1; // bold
        } else if (isBold == 0 && isItalic) {
            fontStyle = Font.ITALIC;
            pdfFontStyle = 2; // italic
        } else if (isBold > 0 && isItalic) {
            fontStyle = Font.BOLD + Font.ITALIC;
            pdfFontStyle = 3; // bold & italic
        }

        // System fonts are tried only when the static font manager exists and the requested name
        // exactly matches an entry in config.fontFamilies; the first match ends the search.
        if (MainFrame.fontManager != null) {

            // set the PDF-font, check if we exist in the MainFrame.fontFamilies-List
            // and create the textfont from it
            for (String s : config.fontFamilies) {
                if (s.equals(fontname)) {
                    Font f = new Font(fontname, fontStyle, size);

                    if (f != null) {
                        try {
                            // We have to set a correct font encoding:
                            // Cp1250 for matching text, otherwise Identity-H

                            if (MainFrame.detectScriptType(cp1250) == 1)
                                MainFrame.fontManager.setEncoding("Cp1250");
                            else
                                MainFrame.fontManager.setEncoding("Identity-H");

                            // A failed conversion prints its stack trace and leaves textFont null,
                            // so the Helvetica fallback below is used.
                            textFont = MainFrame.fontManager.toPdfFont(f);
                        } catch (Exception e) {
                            e.printStackTrace();
                            textFont = null;
                        }
                    }
                    break;
                }
            }
        }

        // if we did not succeed or if we don't use TTF, use the in-built-family Helvetica
        if (textFont == null) {
            switch (pdfFontStyle) {
                case 0:
                    textFont = helvetica;
                    break;
                case 1:
                    textFont = helveticaBold;
                    break;
                case 2:
                    textFont = helveticaOblique;
                    break;
                case 3:
                    textFont = helveticaBoldOblique;
                    break;
            }
        }
        return textFont;
    }
}
