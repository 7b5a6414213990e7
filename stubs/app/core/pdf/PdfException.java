/* Placeholder for app.core.pdf.PdfException, a type of an outside library named only by app.callbacks.RequestHandler (nothing uses it). */
package app.core.pdf;

public class PdfException extends Exception {

    public PdfException(String message) {
        super(message);
    }
}
