// Stand-in for the code model's array helpers: only the members the language server calls.
package org.python.pydev.shared_core.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    /**
     * One array (of the element type of the given arrays) holding all their elements in order.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concatArrays(T[]... arrays) {
        int len = 0;
        for (T[] a : arrays) {
            len += a.length;
        }
        T[] ret = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), len);
        int pos = 0;
        for (T[] a : arrays) {
            System.arraycopy(a, 0, ret, pos, a.length);
            pos += a.length;
        }
        return ret;
    }
}
