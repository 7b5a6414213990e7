/* Placeholder for app.core.pdf.model.PdfPage, a type of an outside library named only by app.callbacks.RequestHandler (nothing uses it). */
package app.core.pdf.model;

public class PdfPage {
}
