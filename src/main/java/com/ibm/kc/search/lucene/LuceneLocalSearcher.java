package com.ibm.kc.search.lucene;

/**
 * Implementation of the <code>{@link SearchService}</code> class communicating
 * with lucene.
 * <p/>
 * This implementation restricts search scope to public contents only.
 */
public class LuceneLocalSearcher extends LuceneSearcher {
    /**
     * Mirror of the entitled searcher: public contents only.
     */
    public LuceneLocalSearcher() {
        super();

        this.setEnableEntitledContents( false );
        this.setEnablePublicContents( true );
    }
}
