/*
 * Checks that NamaPDFPageable builds one page format per PDF page, each copied from the printer's
 * page, with its orientation taken from the request or, under AUTO, from the page's shape.
 */
package com.alrito.printingcommon.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.print.PageFormat;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.Orientation;
import org.junit.jupiter.api.Test;

class NamaPDFPageableTest {

    @Test
    void eachPageIsPrintedOnThePrinterPageTurnedToLandscapeWhereTheOrientationAsks() throws Exception {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            // 842 by 595 points is A4 turned on its side, wider than tall, so AUTO makes this page
            // landscape while the A4 page stays portrait.
            document.addPage(new PDPage(new PDRectangle(842, 595)));
            PageFormat printerPage = new PageFormat();

            NamaPDFPageable auto = new NamaPDFPageable(document, Orientation.AUTO, printerPage);
            assertEquals(2, auto.getNumberOfPages());
            assertEquals(PageFormat.PORTRAIT, auto.getPageFormat(0).getOrientation());
            assertEquals(PageFormat.LANDSCAPE, auto.getPageFormat(1).getOrientation());
            // The paper stays the printer's; only the orientation changes.
            assertEquals(printerPage.getPaper().getWidth(), auto.getPageFormat(1).getPaper().getWidth());

            NamaPDFPageable landscape = new NamaPDFPageable(document, Orientation.LANDSCAPE, printerPage);
            assertEquals(PageFormat.LANDSCAPE, landscape.getPageFormat(0).getOrientation());
            // The printer's format is cloned for each page, so setting orientation leaves the
            // original portrait.
            assertEquals(PageFormat.PORTRAIT, printerPage.getOrientation());
        }
    }
}
