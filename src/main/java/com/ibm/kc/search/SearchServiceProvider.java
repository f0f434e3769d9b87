package com.ibm.kc.search;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.search.lucene.LuceneEntitledSearcher;
import com.ibm.kc.search.lucene.LuceneLocalSearcher;
import com.ibm.kc.search.lucene.LuceneSearcher;

/**
 * Gives the search service that the KC property <code>searcher</code> names:
 * <code>lucene.local</code> (the default, public books), <code>lucene.entitled</code>
 * (entitled books only) or <code>lucene</code> (both).
 */
public final class SearchServiceProvider {

    private SearchServiceProvider() {
    }

    public static SearchService getDefault() {
        String searcher = KCConfig.get( KCProperties.SEARCHER );
        if ( "lucene".equals( searcher ) )
            return new LuceneSearcher();
        if ( "lucene.entitled".equals( searcher ) )
            return new LuceneEntitledSearcher();
        return new LuceneLocalSearcher();
    }
}
