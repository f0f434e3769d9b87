package com.ibm.kc.utils;

public class Arrays {

    /**
     * Returns the provided array if not null; otherwise returns an empty array 
     * (<code>empty</code>, which the compiler creates with the caller's element type)
     */
    public static <T> T[] safeArray(T[] array, T... empty) {
        // A null array yields the varargs array, which is empty when the caller passes no further
        // arguments.
        return array == null ? empty : array;
    }
}
