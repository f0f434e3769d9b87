package com.ibm.kc.utils;

public class Arrays {

    /**
     * Returns the provided array if not null; otherwise returns an empty array 
     */
    public static <T> T[] safeArray(T[] array) {
        return array == null ? (T[]) new Object[0] : array;
    }
}
