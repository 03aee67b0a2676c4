/*
 * Checks two shared helpers: which values ObjectChecker counts as empty and which one it picks
 * first, and the place token built to open a record in edit mode.
 */
package com.alrito.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrito.common.constants.PlaceTokens;
import com.alrito.common.constants.ViewMode;
import com.alrito.common.utilities.ObjectChecker;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonRulesTest {

    @Test
    void blankTextAndEmptyCollectionsMapsAndArraysAreEmpty() {
        // Null, blank text, an empty list, map and array are each expected to count as empty,
        // while the number zero is not.
        for (Object empty : new Object[] { null, " ", List.of(), Map.of(), new String[0] })
            assertTrue(ObjectChecker.isEmptyOrNull(empty), String.valueOf(empty));
        assertFalse(ObjectChecker.isEmptyOrNull(0));
        // Null and the empty string are both skipped, so "PDF" is returned ahead of the later
        // "PDF2".
        assertEquals("PDF", ObjectChecker.getFirstNotEmptyObj(null, "", "PDF", "PDF2"));
    }

    @Test
    void theEditPlaceTokenOpensTheRecordInTheErp() {
        assertEquals("#SalesInvoice/42/EDIT", PlaceTokens.getEditPlaceToken("SalesInvoice", "42", ViewMode.EDIT));
    }
}
