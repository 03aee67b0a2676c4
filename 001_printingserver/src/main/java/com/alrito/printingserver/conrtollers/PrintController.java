package com.alrito.printingserver.conrtollers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrito.common.Pair;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.printingcommon.utils.NamaPDFPrintUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrintController {

    @CrossOrigin
    @PostMapping(value = "/print", consumes = "application/json;charset=UTF-8")
    public String print(@RequestBody Map<String, Object> jsonBodyMap) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        List<String> serverParameters = Arrays.asList("tempPrintId", "fileName", "user", "pass");
        List<Pair<String, String>> tempPrintIdsWithPrinterName = new ArrayList<>();
        handleQueueAppRequest(tempPrintIdsWithPrinterName, jsonBodyMap);
        for (Map.Entry<String, Object> entry : jsonBodyMap.entrySet()) {
            if (!serverParameters.contains(entry.getKey()))
                continue;
            if (ObjectChecker.isEmptyOrNull(entry.getValue()))
                continue;
            parameters.put(entry.getKey(), ObjectChecker.toStringOrEmpty(entry.getValue()));
        }
        List<String> errors = new ArrayList<>();
        NamaPDFPrintUtil.instance().printReports(jsonBodyMap, parameters, tempPrintIdsWithPrinterName, errors);
        return errors.isEmpty() ? "done" : String.join("\n", errors);
    }

    @CrossOrigin
    @PostMapping("/namaPrint")
    public String namaPrint(@RequestBody String test) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        Map<String, Object> jsonBodyMap = new ObjectMapper().readValue(test, Map.class);
        List<String> errors = new ArrayList<>();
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
            NamaPDFPrintUtil.instance().logPrintOperation(jsonBodyMap, success);
        } catch (Exception e) {
            NamaPDFPrintUtil.instance().logPrintOperation(jsonBodyMap, false);
        }
        return success ? "done" : String.join("\n", errors);
    }

    private void handleNamaRequest(List<Pair<String, String>> tempPrintIdsWithPrinterName, Map<String, Object> jsonBodyMap) {
        final Object printParams = jsonBodyMap.get("printParams");
        if (!(printParams instanceof List<?>))
            return;
        for (var printParam : (List<Map<String, String>>) printParams) {
            if (ObjectChecker.isEmptyOrNull(printParam.get("tempPrintId")))
                return;
            tempPrintIdsWithPrinterName.add(new Pair<>(printParam.get("tempPrintId"), printParam.get("printerName")));
        }
    }

    private void handleQueueAppRequest(List<Pair<String, String>> tempPrintIdsWithPrinterName, Map<String, Object> jsonBodyMap) {
        final Object tempPrintId = jsonBodyMap.get("tempPrintId");
        if (ObjectChecker.isEmptyOrNull(tempPrintId))
            return;
        tempPrintIdsWithPrinterName.add(new Pair<>(ObjectChecker.toStringOrEmpty(tempPrintId), null));
    }

}
