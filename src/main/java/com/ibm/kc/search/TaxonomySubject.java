/*
 * Mutable bean for one taxonomy subject shown in a result's foundIn list; Searcher matches
 * subjects to the expanded scope by key alone.
 */
package com.ibm.kc.search;

public class TaxonomySubject {
    private String href = null;
    private String key = null;
    private String title = null;

    public TaxonomySubject() {
        super();
    }

    /**
     * Leaves href null.
     */
    public TaxonomySubject( String key, String title ) {
        super();
        this.setKey( key );
        this.setTitle( title );
    }

    /**
     * Sets all three fields through the setters.
     */
    public TaxonomySubject( String key, String title, String href ) {
        super();
        this.setKey( key );
        this.setTitle( title );
        this.setHref( href );
    }

    public String getHref() {
        return this.href;
    }

    public String getKey() {
        return this.key;
    }

    public String getTitle() {
        return this.title;
    }

    public void setHref( String href ) {
        this.href = href;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public void setTitle( String title ) {
        this.title = title;
    }
}
