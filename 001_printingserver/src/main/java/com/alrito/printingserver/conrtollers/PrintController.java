/*
 * Exposes two POST endpoints that pass print jobs to NamaPDFPrintUtil and answer "done" or the
 * error messages joined by newlines. Each request has its Origin checked against the body's url. A
 * list of temp print id and printer name pairs is then built, and string parameters are gathered
 * from the body before printReports fills a shared error list. /print keeps only four known keys
 * and one top-level tempPrintId without a printer name. /namaPrint keeps every non-empty key,
 * reads ids from a printParams list, and logs the outcome.
 */
package com.alrito.printingserver.conrtollers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrito.common.Pair;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.printingcommon.utils.NamaPDFPrintUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class PrintController {

    @CrossOrigin
    @PostMapping(value = "/print", consumes = "application/json;charset=UTF-8")
    public String print(@RequestBody Map<String, Object> jsonBodyMap,
            @RequestHeader(value = HttpHeaders.ORIGIN, required = false) String origin) throws Exception {
        // The check runs before anything is gathered, so a refused request never reaches
        // printReports.
        checkOrigin(origin, jsonBodyMap);
        Map<String, String> parameters = new HashMap<>();
        // Only these keys become string parameters; the rest of the body still reaches
        // printReports through jsonBodyMap.
        List<String> serverParameters = Arrays.asList("tempPrintId", "fileName", "user", "pass");
        List<Pair<String, String>> tempPrintIdsWithPrinterName = new ArrayList<>();
        handleQueueAppRequest(tempPrintIdsWithPrinterName, jsonBodyMap);
        for (Map.Entry<String, Object> entry : jsonBodyMap.entrySet()) {
            if (!serverParameters.contains(entry.getKey()))
                continue;
            // Values that ObjectChecker reports as empty or null are left out of parameters.
            if (ObjectChecker.isEmptyOrNull(entry.getValue()))
                continue;
            parameters.put(entry.getKey(), ObjectChecker.toStringOrEmpty(entry.getValue()));
        }
        List<String> errors = new ArrayList<>();
        NamaPDFPrintUtil.instance().printReports(jsonBodyMap, parameters, tempPrintIdsWithPrinterName, errors);
        // An exception from printReports is not caught here and leaves the method instead of being
        // returned as text.
        return errors.isEmpty() ? "done" : String.join("\n", errors);
    }

    @CrossOrigin
    @PostMapping("/namaPrint")
    public String namaPrint(@RequestBody String body,
            @RequestHeader(value = HttpHeaders.ORIGIN, required = false) String origin) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        // The body is parsed here, outside the try, so malformed JSON throws before the origin
        // check and is not logged.
        Map<String, Object> jsonBodyMap = new ObjectMapper().readValue(body, Map.class);
        checkOrigin(origin, jsonBodyMap);
        List<String> errors = new ArrayList<>();
        // success becomes true only when printReports returns with no errors, so every exception
        // path returns the collected messages.
        boolean success = false;
        try {
            List<Pair<String, String>> tempPrintIdsWithPrinterName = new ArrayList<>();
            handleNamaRequest(tempPrintIdsWithPrinterName, jsonBodyMap);
            for (Map.Entry<String, Object> entry : jsonBodyMap.entrySet()) {
                if (ObjectChecker.isEmptyOrNull(entry.getValue()))
                    continue;
                parameters.put(entry.getKey(), ObjectChecker.toStringOrEmpty(entry.getValue()));
            }
            NamaPDFPrintUtil.instance().printReports(jsonBodyMap, parameters, tempPrintIdsWithPrinterName, errors);
            success = errors.isEmpty();
            // Logs the outcome; if this call throws, the catch logs again with false.
            NamaPDFPrintUtil.instance().logPrintOperation(jsonBodyMap, success);
        } catch (Exception e) {
            errors.add(e.getMessage());
            NamaPDFPrintUtil.instance().logPrintOperation(jsonBodyMap, false);
        }
        return success ? "done" : String.join("\n", errors);
    }

    private void handleNamaRequest(List<Pair<String, String>> tempPrintIdsWithPrinterName, Map<String, Object> jsonBodyMap) {
        final Object printParams = jsonBodyMap.get("printParams");
        // A missing or non-list printParams leaves the pair list empty.
        if (!(printParams instanceof List<?>))
            return;
        // Entries are treated as string maps; those without a tempPrintId are skipped, while
        // printerName may be null.
        for (var printParam : (List<Map<String, String>>) printParams) {
            if (ObjectChecker.isEmptyOrNull(printParam.get("tempPrintId")))
                continue;
            tempPrintIdsWithPrinterName.add(new Pair<>(printParam.get("tempPrintId"), printParam.get("printerName")));
        }
    }

    /**
     * A web page (a request with an Origin) may only have the reports of its own site printed: the url it gives
     * must be on its origin. Programs on this machine send no Origin.
     */
    private void checkOrigin(String origin, Map<String, Object> jsonBodyMap) {
        if (origin == null)
            return;
        String url = ObjectChecker.toStringOrEmpty(jsonBodyMap.get("url"));
        URI uri = URI.create(url.startsWith("http://") || url.startsWith("https://") ? url : "http://".concat(url));
        if (!origin.equalsIgnoreCase(uri.getScheme() + "://" + uri.getRawAuthority()))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "The url must be on the origin of the page that asks to print");
    }

    /**
     * Adds at most one pair, with a null printer name, taken from a top-level tempPrintId.
     */
    private void handleQueueAppRequest(List<Pair<String, String>> tempPrintIdsWithPrinterName, Map<String, Object> jsonBodyMap) {
        final Object tempPrintId = jsonBodyMap.get("tempPrintId");
        if (ObjectChecker.isEmptyOrNull(tempPrintId))
            return;
        tempPrintIdsWithPrinterName.add(new Pair<>(ObjectChecker.toStringOrEmpty(tempPrintId), null));
    }

}
