// Stand-in for the obfuscated PDF library's reader (a.a.d.a.t): extends iText 2.1.7's PdfReader.
package a.a.d.a;

import a.a.d.w;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import java.io.IOException;

public class t extends PdfReader {

    public t(String path) throws IOException {
        super(path);
    }

    public int b() { return getNumberOfPages(); }

    // the displayed (crop) box; PDFRenderer shows the crop box
    public w long_(int page) { return box(getCropBox(page)); }

    public w d(int page) { return box(getPageSize(page)); }

    public int case_(int page) { return getPageRotation(page); }

    public bj e() { return new bj(getAcroFields()); }

    private static w box(Rectangle r) {
        return new w(r.getLeft(), r.getBottom(), r.getRight(), r.getTop());
    }
}
