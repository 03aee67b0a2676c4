/*
 * Downloads PDF reports over HTTP and sends them to local printers through PDFBox and the Java
 * print API. printReports loops over pairs of temp print id and printer name. For each pair it
 * builds a GET request from the body's "url" with the id added as a query parameter, saves the
 * response to a temp file, prints it through the shared instance and deletes the file. The printer
 * is picked from the given name or the stored selected printer. An empty name goes to the system
 * default. Each finished print bumps a static counter that is reported to an optional progress
 * listener.
 */
package com.alrito.printingcommon.utils;

import com.alrito.common.Pair;
import com.alrito.common.exceptions.NaMaServiceExcepption;
import com.alrito.common.utilities.CollectionsUtility;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.common.utilities.StringUtils;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;

public class NamaPDFPrintUtil {

    /**
     * Shared object, created on the first call to instance().
     */
    private static NamaPDFPrintUtil instance;

    /**
     * Printer name used when a call passes none; it is set only through updateSelectedPrinter.
     */
    private String selectedPrinter;

    /**
     * One client per object, reused for every download.
     */
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * The body must be copied inside the try, because try-with-resources closes the response
     * afterwards. A missing entity, a non-200 status or any other failure ends up as a
     * RuntimeException.
     */
    private File downloadFile(HttpGet getRequest) {
        try (CloseableHttpResponse httpResponse = this.httpClient.execute(getRequest)) {
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity == null) {
                throw new RuntimeException("Error retrieving results from http request");
            }
            if (httpResponse.getCode() != 200 || httpEntity.getContent() == null) {
                throw new RuntimeException("Error : " + ObjectChecker.toStringOrEmpty(httpResponse.getEntity()));
            }
            return toFile(httpEntity.getContent());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private File toFile(InputStream content) throws Exception {

        // The caller owns the returned file and must delete it; printReports does so after
        // printing.
        File tempFile = File.createTempFile("tempprint", ".pdf");
        try {
            Files.copy(content, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Removes the partly written file so a failed copy leaves nothing behind.
            tempFile.delete();
            throw e;
        }
        return tempFile;
    }

    /**
     * headers is iterated directly, so it must not be null; params may be null.
     */
    private HttpGet createGetRequest(String url, Map<String, String> headers, Map<String, String> params) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            uriBuilder.addParameters(getParametersAsList(params));
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                httpGet.addHeader(header.getKey(), header.getValue());
            }
            return httpGet;
        } catch (Exception e) {
            throw new NaMaServiceExcepption(e);
        }
    }

    private List<NameValuePair> getParametersAsList(Map<String, String> params) {
        List<NameValuePair> queryParameters = new ArrayList<>();
        // Null or empty params yield an empty list, leaving the URL's query untouched.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                queryParameters.add(new BasicNameValuePair(key, params.get(key)));
            }
        }
        return queryParameters;
    }

    /**
     * The caller's parameters map is modified: "tempPrintId" is overwritten on each pass, so it
     * keeps the last id afterwards. Missing printers are reported by appending to errors rather
     * than throwing.
     */
    public void printReports(Map<String, Object> body, Map<String, String> parameters, List<Pair<String, String>> tempPrintIdsWithPrinterName,
            List<String> errors) throws IOException, PrinterException {
        if (ObjectChecker.isEmptyOrNull(tempPrintIdsWithPrinterName)) {
            throw new RuntimeException("You must provide one temp id at least");
        }
        for (Pair<String, String> pair : tempPrintIdsWithPrinterName) {
            parameters.put("tempPrintId", pair.getX());
            String url = ObjectChecker.toStringOrEmpty(body.get("url"));
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "http://".concat(url);
            }
            File pdfFile = downloadFile(createGetRequest(url + "/servqrep/exportTempIdToPDF", new HashMap<>(), parameters));

            try {
                instance().printReportToPrinter(pdfFile, pair.getY(), errors, body);
            } finally {
                pdfFile.delete();
            }
        }
    }

    public static NamaPDFPrintUtil instance() {
        if (instance == null) {
            instance = new NamaPDFPrintUtil();
        }
        return instance;
    }

    public interface PrintProgressListener {
        void updateProgress(int copies);
    }

    public interface PrintLogListener {
        void updateLog(Map<String, Object> body, boolean success);
    }

    /**
     * Static, so every instance shares them; null means no callback.
     */
    public static PrintProgressListener printProgressListener = null;
    public static PrintLogListener printLogListener =null;

    public void updateSelectedPrinter(String printerName) {
        selectedPrinter = printerName;
    }

    /**
     * Process-wide running total that is never reset here, so listeners receive the overall count,
     * not a per-call one.
     */
    private static final AtomicInteger copiesCount = new AtomicInteger();

    public void printReportToPrinter(File pdfFile,String printerName, List<String> errors, Map<String, Object> body)
            throws IOException, PrinterException {
        // A missing or zero-byte file is skipped silently, without an entry in errors.
        if (pdfFile == null || !pdfFile.exists() || Files.size(pdfFile.toPath()) == 0)
            return;
        String printer = (String) ObjectChecker.getFirstNotEmptyObj(printerName, selectedPrinter);

        PDDocument document = Loader.loadPDF(pdfFile);

        PrintService selectedService = getPrintService(printer);
        if(selectedService == null){
            errors.add("Could not find a printer with the name " + printer);
            // The loaded document is closed before the early return so it is not left open.
            document.close();
            return;
        }
        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(selectedService);
            job.setPageable(new NamaPDFPageable(document, Orientation.AUTO, job.defaultPage()));
            job.print();

            // Counted only after print() returns without an exception.
            int copies = copiesCount.incrementAndGet();
            if (printProgressListener != null) {
                printProgressListener.updateProgress(copies);
            }
        } finally {
            document.close();
        }
    }

    public void logPrintOperation(Map<String, Object> body, boolean success) {
        if (printLogListener != null) {
            printLogListener.updateLog(body, success);
        }
    }

    private PrintService getPrintService(String printerName) {
        // An empty name selects the system default service.
        if(ObjectChecker.isEmptyOrNull(printerName)) {
            return PrintServiceLookup.lookupDefaultPrintService();
        }
        for (PrintService printer : availablePrinters()) {
            // The first pass matches the whole string against each printer name, ignoring case.
            if(StringUtils.isAnyEqualIgnoreCaseToFirst(printer.getName(), printerName)) {
                return printer;
            }
        }
        // The name may hold several comma-separated printer names; take the first available match
        if(printerName.contains(",")) {
            // The pieces are not trimmed, so "A, B" yields " B" with a leading space. The order of
            // availablePrinters(), not the order of the names, decides which match wins.
            String[] names = printerName.split(",");
            for (PrintService printer : availablePrinters()) {
                if(StringUtils.isAnyEqualIgnoreCaseToFirst(printer.getName(), names)) {
                    return printer;
                }
            }
        }
        return null;
    }

    public PrintService defaultPrinter() {
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    public List<PrintService> availablePrinters() {
        // Null flavor and attributes ask the lookup for every print service installed.
        return CollectionsUtility.asList(PrintServiceLookup.lookupPrintServices(null, null));
    }


}
