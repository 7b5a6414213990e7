/* Stand-in for the outside PDF library's image (app.pdfkit, used by FormFiller): wraps iText 2.1.7's com.lowagie.text.Image. */
package app.pdfkit;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import java.io.IOException;

public class PdfImage {

    private final Image image;

    public PdfImage(Image image) {
        this.image = image;
    }

    public Image unwrap() {
        return image;
    }

    public static PdfImage load(String path) throws BadElementException, IOException {
        return new PdfImage(Image.getInstance(path));
    }

    public float getWidth() {
        return image.getWidth();
    }

    public float getHeight() {
        return image.getHeight();
    }

    /** Scaled size; a push button fits its icon itself, so this has no visible effect there. */
    public void scaleTo(float width, float height) {
        image.scaleAbsolute(width, height);
    }
}
