/*
 * Checks for emptiness and equality that accept null: blank strings, empty collections, maps and
 * arrays count as empty, as null does, and any other object never does.
 */
package com.alrito.common.utilities;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectChecker {

    public static boolean isEmptyOrNull(Object object) {
        if (object == null)
            return true;
        if (object instanceof String)
            return ((String) object).isBlank();
        if (object instanceof Collection<?>)
            return ((Collection<?>) object).isEmpty();
        if (object instanceof Map<?, ?>)
            return ((Map<?, ?>) object).isEmpty();
        // Array.getLength also covers primitive arrays, which a cast to Object[] would not.
        if (object.getClass().isArray())
            return Array.getLength(object) == 0;
        return false;
    }

    public static String toStringOrEmpty(Object object) {
        return object == null ? "" : object.toString();
    }

    /**
     * Returns the first argument that isEmptyOrNull rejects: (null, "", "a") gives "a", and null
     * comes back when every argument is empty.
     */
    public static Object getFirstNotEmptyObj(Object... objects) {
        for (Object object : objects) {
            if (!isEmptyOrNull(object))
                return object;
        }
        return null;
    }

    public static boolean areNotEqual(Object first, Object second) {
        return !Objects.equals(first, second);
    }
}
