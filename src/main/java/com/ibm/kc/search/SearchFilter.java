package com.ibm.kc.search;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a search request, by name (start, size, locale, scope,
 * product, os, task, type, fromDate, toDate).
 */
public class SearchFilter {

    private final Map<String, String> values = new HashMap<String, String>();

    public void put( String key, String value ) {
        this.values.put( key, value );
    }

    public boolean contains( String key ) {
        return this.values.containsKey( key );
    }

    public String getValue( String key ) {
        return this.values.get( key );
    }
}
