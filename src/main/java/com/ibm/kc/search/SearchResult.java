package com.ibm.kc.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of <code>/api/search</code>: a page of hits (from <code>start</code>,
 * <code>count</code> of them, out of <code>total</code>), the start of the
 * next and previous pages (-1 when there is none), and whether a book
 * searched is still being indexed.
 */
public class SearchResult {

    /** The result of a blank query. */
    public static final SearchResult EMPTY = new SearchResult();

    private long total = 0;
    private long count = 0;
    private long start = 0;
    private long next = -1;
    private long previous = -1;
    private boolean indexing = false;
    private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();

    public List<SearchResultItem> getItems() {
        return this.items;
    }

    public void addItem( SearchResultItem item ) {
        this.items.add( item );
    }

    public long getTotal() {
        return this.total;
    }

    public void setTotal( long total ) {
        this.total = total;
    }

    public void setCount( long count ) {
        this.count = count;
    }

    public void setStart( long start ) {
        this.start = start;
    }

    public void setNext( long next ) {
        this.next = next;
    }

    public void setPrevious( long previous ) {
        this.previous = previous;
    }

    public void setIndexing( boolean indexing ) {
        this.indexing = indexing;
    }
}
