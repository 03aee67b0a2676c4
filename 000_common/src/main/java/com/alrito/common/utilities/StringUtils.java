/*
 * True when the first string equals any of the others, ignoring case; a null first string never
 * matches.
 */
package com.alrito.common.utilities;

public class StringUtils {

    public static boolean isAnyEqualIgnoreCaseToFirst(String first, String... others) {
        for (String other : others) {
            if (first != null && first.equalsIgnoreCase(other))
                return true;
        }
        return false;
    }
}
