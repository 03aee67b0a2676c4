/*
 * Drives the printing server end to end. Spring Boot starts it on a random port, requests are
 * posted to /print and /namaPrint over HTTP, and a local HTTP server answers the report export
 * path with a one-page PDF. A PostScript stream print service, registered as the only print
 * service, writes every job into a byte buffer that the assertions read. The static buffer,
 * request list and log list are shared by all tests, so they are cleared before each one, and the
 * selected printer is cleared with them.
 */
package com.alrito.printingserver.conrtollers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.printingcommon.utils.NamaPDFPrintUtil;
import com.alrito.printingserver.PrinterServerEntryPoint;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** Prints through the running Spring controller to a PostScript stream printer, fetching the PDF from a stand-in ERP. */
@SpringBootTest(classes = PrinterServerEntryPoint.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PrintControllerTest {

    /**
     * Receives the PostScript of every print job. It is static because the print service that
     * wraps it is built once for the class.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Takes the first factory that turns pageable documents into PostScript. An empty lookup
     * result would make this index throw when the class loads.
     */
    private static final StreamPrintService printer = StreamPrintServiceFactory
            .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0]
            .getPrintService(printed);
    /**
     * Holds the query string of each request the report server received, in order, so tests can
     * see which reports were fetched and with what parameters.
     */
    private static final List<String> erpRequests = new ArrayList<>();
    /**
     * Holds the success flag of each print log entry that NamaPDFPrintUtil reports through its
     * listener.
     */
    private static final List<Boolean> logged = new ArrayList<>();
    private static HttpServer erp;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void startErpAndPrinter() throws IOException {
        // Port 0 lets the system choose a free port, which erpUrl reads back when building request
        // bodies.
        erp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the query, then builds a fresh one-page PDF for each request.
        erp.createContext("/servqrep/exportTempIdToPDF", exchange -> {
            erpRequests.add(exchange.getRequestURI().getQuery());
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            try (PDDocument document = new PDDocument()) {
                document.addPage(new PDPage());
                document.save(pdf);
            }
            // The length is known before sending, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, pdf.size());
            try (OutputStream body = exchange.getResponseBody()) {
                pdf.writeTo(body);
            }
        });
        erp.start();
        // Registering this lookup puts the test printer among the services that print lookups
        // return. No default service is offered, so tests choose the printer by name.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getDefaultPrintService() {
                return null;
            }

            public PrintService[] getPrintServices() {
                return new PrintService[] { printer };
            }

            // Flavor and attributes are ignored, so every query returns the one PostScript
            // printer.
            public PrintService[] getPrintServices(DocFlavor flavor, javax.print.attribute.AttributeSet attributes) {
                return getPrintServices();
            }

            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, javax.print.attribute.AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }
        });
        // This static hook stays set for the whole class, which is why logged is cleared before
        // each test.
        NamaPDFPrintUtil.printLogListener = (body, success) -> logged.add(success);
    }

    @AfterAll
    static void stopErp() {
        erp.stop(0);
    }

    @BeforeEach
    void reset() {
        printed.reset();
        erpRequests.clear();
        logged.clear();
        // Null clears the choice, so a test that selects no printer relies only on the names in
        // its request.
        NamaPDFPrintUtil.instance().updateSelectedPrinter(null);
    }

    /**
     * Returns the response body whatever the status. Each extra argument adds one Origin header,
     * and passing none sends no Origin at all.
     */
    private String post(String path, String json, String... origin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json));
        for (String value : origin) {
            request.header("Origin", value);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static long downloadedReports() {
        // Counts temp-folder files whose names start with tempprint. Comparing the count before
        // and after a request shows whether a downloaded report was left behind.
        return Stream.of(new File(System.getProperty("java.io.tmpdir")).list()).filter(name -> name.startsWith("tempprint")).count();
    }

    private String erpUrl() {
        return "localhost:" + erp.getAddress().getPort();
    }

    @Test
    void printFetchesTheReportAndPrintsItOnTheSelectedPrinter() throws Exception {
        NamaPDFPrintUtil.instance().updateSelectedPrinter(printer.getName());
        long downloaded = downloadedReports();
        // User and pass are expected to reach the export request as query parameters.
        String answer = post("/print", "{\"tempPrintId\": \"17\", \"url\": \"" + erpUrl() + "\", \"user\": \"admin\", \"pass\": \"secret\"}");
        assertEquals("done", answer);
        // An unchanged count means printing through /print leaves no tempprint file behind.
        assertEquals(downloaded, downloadedReports());
        assertEquals(1, erpRequests.size());
        assertTrue(erpRequests.get(0).contains("tempPrintId=17") && erpRequests.get(0).contains("user=admin")
                && erpRequests.get(0).contains("pass=secret"), erpRequests.get(0));
        // PostScript output begins with %!PS, which shows the job reached the stream printer.
        assertTrue(printed.toString().startsWith("%!PS"));
    }

    @Test
    void namaPrintPrintsEachParamOnItsPrinterTakingTheFirstOfACommaSeparatedName() throws Exception {
        // Only the first param carries entityType and entityId. The second param's printerName
        // lists a missing printer and then the test printer, separated by a comma.
        String answer = post("/namaPrint", "{\"url\": \"http://" + erpUrl() + "\", \"printParams\": ["
                + "{\"tempPrintId\": \"1\", \"printerName\": \"" + printer.getName() + "\", \"entityType\": \"SalesInvoice\", \"entityId\": \"42\"},"
                + "{\"tempPrintId\": \"2\", \"printerName\": \"Missing Printer," + printer.getName() + "\"}]}");
        assertEquals("done", answer);
        assertEquals(2, erpRequests.size());
        // Two reports are fetched, yet only a single log entry, a success, is expected.
        assertEquals(List.of(true), logged);
        assertTrue(printed.toString().startsWith("%!PS"));
    }

    @Test
    void namaPrintToAMissingPrinterAnswersTheErrorAndLogsAFailure() throws Exception {
        String answer = post("/namaPrint", "{\"url\": \"" + erpUrl() + "\", \"printParams\": [{\"tempPrintId\": \"3\", \"printerName\": \"Ghost\"}]}");
        // The error text comes back as the body, one failed log entry is recorded, and nothing
        // reaches the printer.
        assertEquals("Could not find a printer with the name Ghost", answer);
        assertEquals(List.of(false), logged);
        assertEquals(0, printed.size());
    }

    @Test
    void aParamWithNoPrinterNamePrintsOnTheSelectedPrinter() throws Exception {
        NamaPDFPrintUtil.instance().updateSelectedPrinter(printer.getName());
        assertEquals("done", post("/namaPrint", "{\"url\": \"" + erpUrl() + "\", \"printParams\": [{\"tempPrintId\": \"4\"}]}"));
        assertTrue(printed.size() > 0);
    }

    @Test
    void aWebPageHasOnlyTheReportsOfItsOwnSitePrinted() throws Exception {
        NamaPDFPrintUtil.instance().updateSelectedPrinter(printer.getName());
        String json = "{\"url\": \"http://" + erpUrl() + "\", \"printParams\": [{\"tempPrintId\": \"5\"}]}";
        // An Origin other than the report server's address gets a 403 error body before any report
        // is fetched.
        assertTrue(post("/namaPrint", json, "http://elsewhere.example").contains("\"status\":403"));
        assertTrue(erpRequests.isEmpty());
        assertEquals(0, printed.size());
        // The same request, with the Origin set to the report server's own address, prints.
        assertEquals("done", post("/namaPrint", json, "http://" + erpUrl()));
        assertTrue(printed.size() > 0);
    }

    @Test
    void noTempPrintIdPrintsNothing() throws Exception {
        // Without tempPrintId, /print answers with a 500 error body and /namaPrint answers with a
        // message. The two calls leave a single failed log entry between them and fetch nothing.
        assertTrue(post("/print", "{\"url\": \"" + erpUrl() + "\"}").contains("\"status\":500"));
        assertEquals("You must provide one temp id at least",
                post("/namaPrint", "{\"url\": \"" + erpUrl() + "\", \"printParams\": [{\"printerName\": \"Ghost\"}]}"));
        assertEquals(List.of(false), logged);
        assertTrue(erpRequests.isEmpty());
    }
}
