/**
 * Opens every package to runtime reflection, requires PDFBox, desktop and HTTP client libraries,
 * and exports only the utils package.
 */
open module printing.common {
    requires nama.common;
    requires org.apache.pdfbox;
    requires java.desktop;
    requires org.apache.httpcomponents.client5.httpclient5;
    requires org.apache.httpcomponents.core5.httpcore5;
    exports com.alrito.printingcommon.utils;
}
