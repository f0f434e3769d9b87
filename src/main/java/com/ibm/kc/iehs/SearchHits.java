package com.ibm.kc.iehs;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of an IEHS search in one book (IEHSSearcher), written as Eclipse's
 * <code>&lt;searchHits&gt;</code> by IEHSWriter.
 */
public class SearchHits {

    public static final SearchHits EMPTY = new SearchHits();

    private final List<Hit> hits = new ArrayList<Hit>();

    public void add(Hit hit) {
        hits.add(hit);
    }

    public List<Hit> getHits() {
        return hits;
    }
}
