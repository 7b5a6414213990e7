/* Placeholder for app.core.pdf.Response, a type of an outside library named only by app.callbacks.RequestHandler (nothing uses it). */
package app.core.pdf;

public class Response {
}
