/*
 * List helpers that tolerate null: a null array becomes an empty list, and a null or empty list
 * has no first element.
 */
package com.alrito.common.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionsUtility {

    public static <T> List<T> asList(T[] array) {
        // Copying into an ArrayList makes the result resizable, unlike the fixed-size view
        // Arrays.asList returns.
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }

    public static <T> T getFirst(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
