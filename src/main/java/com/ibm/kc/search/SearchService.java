package com.ibm.kc.search;

/**
 * The search engine behind <code>/api/search</code> (see {@link Searcher}); the
 * engine in use is the one {@link SearchServiceProvider#getDefault()} gives.
 * Not to be confused with the index manager <code>com.ibm.kc.lucene.SearchService</code>.
 */
public interface SearchService {

    /**
     * Connects the service to its index.
     */
    void initialize();

    /**
     * Searches the query within the given filters (start, size, locale, scope,
     * product, os, task, type, fromDate, toDate).
     */
    SearchResult search( String query, SearchFilter filters );

    /**
     * Whether the books that the filters' scope names (all when no scope is
     * given) are indexed.
     */
    boolean isIndexReady( SearchFilter filters );
}
