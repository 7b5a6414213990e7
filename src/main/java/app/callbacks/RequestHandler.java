package app.callbacks;

import app.core.pdf.model.PdfPage;
import app.core.pdf.Response;
import app.core.pdf.PdfException;

//-
//- Handler interface for a page and its response
//-
public interface RequestHandler {

    public void handle(PdfPage page, Response response) throws PdfException;

}
