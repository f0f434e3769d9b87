package com.ibm.kc.search.lucene;

/**
 * The paging of a lucene search result: the total of hits, the number of
 * hits on the page and the position of the first.
 */
public class LuceneSearcherResultInfo {

    private final long total;
    private final long size;
    private final long start;

    public LuceneSearcherResultInfo( long total, long size, long start ) {
        this.total = total;
        this.size = size;
        this.start = start;
    }

    public long getTotal() {
        return this.total;
    }

    public long getSize() {
        return this.size;
    }

    public long getStart() {
        return this.start;
    }
}
