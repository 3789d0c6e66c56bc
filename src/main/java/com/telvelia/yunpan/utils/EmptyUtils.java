/*
 * Treats null, an empty char sequence, collection or map, and an array of any element type with
 * length zero as empty; any other object is never empty.
 */
package com.telvelia.yunpan.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtils {

    /**
     * True for null, an empty char sequence, collection, map or array.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }
        // Array.getLength also measures primitive arrays, such as int[], which a cast to Object[]
        // could not.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
