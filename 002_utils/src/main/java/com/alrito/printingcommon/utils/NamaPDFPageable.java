package com.alrito.printingcommon.utils;

import java.awt.print.Book;
import java.awt.print.PageFormat;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

/**
 * Prints each page of a PDF document on the page format it is given (the printer's page),
 * shrunk to fit and turned to landscape where the orientation asks for it.
 */
public class NamaPDFPageable extends Book {

    public NamaPDFPageable(PDDocument document, Orientation orientation, PageFormat pageFormat) {
        PDFPrintable printable = new PDFPrintable(document, Scaling.SHRINK_TO_FIT);
        for (PDPage page : document.getPages()) {
            PDRectangle box = page.getCropBox();
            boolean landscape = orientation == Orientation.LANDSCAPE
                    || (orientation == Orientation.AUTO && box.getWidth() > box.getHeight());
            PageFormat format = (PageFormat) pageFormat.clone();
            format.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
            append(printable, format);
        }
    }
}
