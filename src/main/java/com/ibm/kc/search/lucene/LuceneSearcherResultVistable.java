package com.ibm.kc.search.lucene;

import com.ibm.kc.lucene.SearchService;

/**
 * A lucene search result as {@link LuceneSearcherResultVisitor}s see it: each
 * hit, then the paging.
 */
public class LuceneSearcherResultVistable {

    private final SearchService.SearchResult result;

    public LuceneSearcherResultVistable( SearchService.SearchResult result ) {
        this.result = result;
    }

    public void accept( LuceneSearcherResultVisitor visitor ) {
        for ( SearchService.Searchable item : this.result.getResult() ) {
            visitor.visitResultItem( item );
        }
        visitor.visitResultInfo( new LuceneSearcherResultInfo( this.result.total(), this.result.size(), this.result.start() ) );
    }
}
