package com.ibm.kc.search.lucene;

import com.ibm.kc.lucene.SearchService;

/**
 * visitor interface to visit lucene search result.
 */
public interface LuceneSearcherResultVisitor {
    /**
     * visit the {@link LuceneSearcherResultInfo} object.
     * 
     * @param info
     */
    public void visitResultInfo( LuceneSearcherResultInfo info );

    /**
     * visit {@link SearchService.Searchable} item.
     * 
     * @param item
     */
    public void visitResultItem( SearchService.Searchable item );
}
