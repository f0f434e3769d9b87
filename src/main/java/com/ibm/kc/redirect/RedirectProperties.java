package com.ibm.kc.redirect;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The mappings of a book's redirect.properties. Their keys keep the order of the file, since
 * the first regular expression that matches a topic wins.
 */
public class RedirectProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final Set<Object> keys = new LinkedHashSet<Object>();

    @Override
    public synchronized Object put(Object key, Object value) {
        keys.add(key);
        return super.put(key, value);
    }

    @Override
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(keys);
    }
}
