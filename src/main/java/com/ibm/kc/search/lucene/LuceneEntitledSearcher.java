package com.ibm.kc.search.lucene;

import com.ibm.kc.search.SearchFilter;
import com.ibm.kc.search.SearchResult;

import java.util.Collection;

/**
 * Implementation of the <code>{@link SearchService}</code> class communicating
 * with lucene.
 * <p/>
 * This implementation restricts search scope to entitled contents only.
 */
public class LuceneEntitledSearcher extends LuceneSearcher {

    /**
     * Searches entitled contents only; public contents are turned off.
     */
    public LuceneEntitledSearcher() {
        super();
        this.setEnableEntitledContents( true );
        this.setEnablePublicContents( false );
    }

    @Override
    public SearchResult search( final String query, final SearchFilter filters ) {

        final Collection<String> validScopes = this.getEntitledScopes( filters );
        // An empty but non-null scope collection returns the empty result without querying. A null
        // collection falls through to the normal search.
        if ( validScopes != null && validScopes.isEmpty() ) {
            return SearchResult.EMPTY;
        }

        return super.search( query, filters );
    }
}
