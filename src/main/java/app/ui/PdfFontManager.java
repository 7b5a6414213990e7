package app.ui;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import java.awt.Font;
import java.io.File;

/**
 * Maps AWT fonts to PDF base fonts (MainFrame.fontManager). The installed TrueType fonts are
 * registered by name; the encoding set last is used for them (Cp1250 or Identity-H, embedded).
 * Names that are not registered fall back to the built-in Helvetica, Times or Courier.
 */
public class PdfFontManager extends DefaultFontMapper {

    /**
     * Cp1252 applies only until setEncoding is called. mapFont writes the current value into each
     * registered font it maps, so the encoding set last wins.
     */
    private String encoding = "Cp1252";

    public PdfFontManager() {
        // Off Windows, WINDIR is unset and this entry becomes "null/Fonts". registerFonts skips it
        // because listFiles gives null for it.
        String[] dirs = { "/usr/share/fonts", System.getenv("WINDIR") + "/Fonts",
                "/Library/Fonts", "/System/Library/Fonts" };
        for (String dir : dirs) {
            registerFonts(new File(dir));
        }
    }

    private void registerFonts(File dir) {
        File[] files = dir.listFiles();
        // A directory that is missing or unreadable gives null here and is skipped.
        if (files == null) return;
        // The recursion below also reaches fonts kept in subdirectories.
        insertDirectory(dir.getPath());
        for (File f : files) {
            if (f.isDirectory()) registerFonts(f);
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public BaseFont mapFont(Font font) {
        BaseFontParameters p = getBaseFontParameters(font.getFontName());
        if (p != null) {
            // This changes the registered parameters in place, so a later setEncoding also affects
            // fonts that were mapped before.
            p.encoding = encoding;
            p.embedded = true;
        }
        return awtToPdf(font);
    }

    public BaseFont toPdfFont(Font font) {
        return mapFont(font);
    }
}
