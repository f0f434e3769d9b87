package com.ibm.kc.search;

import java.util.List;

/**
 * One hit of a {@link SearchResult}: the topic (id and href), its title and
 * description, its score, the products it is found in, its publish date and
 * its topic types.
 */
public class SearchResultItem {

    private String id;
    private String title;
    private String desc;
    private String href;
    private String score;
    private List<TaxonomySubject> foundIn;
    private long publishDate;
    private List<String> types;

    public void setId( String id ) {
        this.id = id;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public void setDesc( String desc ) {
        this.desc = desc;
    }

    public String getHref() {
        return this.href;
    }

    public void setHref( String href ) {
        this.href = href;
    }

    public void setScore( String score ) {
        this.score = score;
    }

    public List<TaxonomySubject> getFoundIn() {
        return this.foundIn;
    }

    public void setFoundIn( List<TaxonomySubject> foundIn ) {
        this.foundIn = foundIn;
    }

    public void setPublishDate( long publishDate ) {
        this.publishDate = publishDate;
    }

    public void setTypes( List<String> types ) {
        this.types = types;
    }
}
