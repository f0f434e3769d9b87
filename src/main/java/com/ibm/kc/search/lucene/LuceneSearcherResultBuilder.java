package com.ibm.kc.search.lucene;

import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.lucene.MetaData;
import com.ibm.kc.lucene.SearchService;
import com.ibm.kc.search.SearchResult;
import com.ibm.kc.search.SearchResultItem;
import com.ibm.kc.search.SearchResultItemHelper;
import com.ibm.kc.toc.TocReuse;
import com.ibm.kc.utils.Locales;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.document.DateTools;

/**
 * class that build KC search result from the lucene search result
 */
public class LuceneSearcherResultBuilder {
    /**
     * Core method to transform luceneResults into KC {@link SearchResult}.
     * <p/>
     * Note that this method should not return <code>null</code>.
     * 
     * @param luceneResults
     * @return non-null instance of search result
     */
    public static SearchResult build( final SearchService.SearchResult luceneResults ) {

        // create the result that this method will output.
        final SearchResult result = new SearchResult();

        // create the view and visitor instance.
        final LuceneSearcherResultVistable visitable = new LuceneSearcherResultVistable( luceneResults );
        // visitor that visit items and add them to result
        visitable.accept( new LuceneSearcherResultVisitor() {
            @Override
            public void visitResultItem( SearchService.Searchable searchable ) {
                // create item
                SearchResultItem resultItem = LuceneSearcherResultBuilder.createSearchResultItem( searchable );
                // add item
                result.addItem( resultItem );
            }

            // Next is start+count while more hits remain, otherwise -1. Previous is start-count
            // when not negative, otherwise -1. Example: total 45, start 40, count 10 gives next
            // -1, since 50 ≥ 45, and previous 30. Count is the requested page size, not the number
            // of items returned.
            @Override
            public void visitResultInfo( LuceneSearcherResultInfo info ) {
                // get info related data
                final long total = info.getTotal(); // total found
                final long count = info.getSize(); // page size, aka count in our result.
                final long start = info.getStart(); // start position.

                // set the total.
                result.setTotal( total );
                // set the page size
                result.setCount( count );
                // set the start
                result.setStart( start );

                // a valid 'next'?
                long next = -1;
                // start + count reaching the total => no more next page
                if ( start + count < total ) {
                    // add shift the start by page size.
                    next = start + count;
                }
                result.setNext( next );

                // a valid 'previous'?
                long previous = -1;
                // how can you do previous when you are on the first page?
                // we also do not have minus position in search result.
                if ( start - count >= 0 ) {
                    // shift the start back by page size
                    previous = start - count;
                }
                result.setPrevious( previous );
            }
        } );
        // return result
        return result;
    }

    // normalize the href:
    // - if a locale can be guessed from the href, strip it from the href
    // - append it as the 'cLang' parameter in UI form
    private static String normalizeUrl( final String href ) {
        // A blank href, or one with no guessable locale, is returned unchanged. Otherwise the
        // locale is stripped and "?cLang=" is appended. Example: a pt_BR href gains
        // "?cLang=pt-br".
        String normalizedHref = href;

        if ( !Strings.isBlank( normalizedHref ) ) {
            final Locale locale = Locales.guess( normalizedHref );
            if ( !Locales.NO_LOCALE.equals( locale ) ) {
                final StringBuilder sb = new StringBuilder();
                sb.append( Locales.deLocaled( normalizedHref ) );
                sb.append( "?" );
                sb.append( "cLang" );
                sb.append( "=" );
                sb.append( toUILocale( locale.toString() ) );
                normalizedHref = sb.toString();
            }
        }

        return normalizedHref;
    }

    /**
     * Lower-cases and swaps underscores for hyphens, so "pt_BR" gives "pt-br"; null is returned as
     * is.
     */
    private static String toUILocale( final String locale ) {
        String uiLocale = locale;
        if ( locale != null ) {
            uiLocale = locale.toLowerCase();
            uiLocale = uiLocale.replaceAll( "_", "-" );
        }
        return uiLocale;
    }

    private static SearchResultItem createSearchResultItem( final SearchService.Searchable searchable ) {
        // the item to return.
        final SearchResultItem item = new SearchResultItem();

        // the id is the link to the data.
        item.setId( searchable.getKey() );
        item.setTitle( SearchResultItemHelper.normalizeTitle( searchable.getTitle() ) );
        item.setDesc( searchable.getDescription() );
        item.setHref( normalizeUrl( searchable.getKey() ) );
        item.setScore( Float.toString( searchable.getScore() ) );

        // The key is expected to be "source/path". A key without "/" splits to one element, and
        // reading index 1 then throws.
        String[] hrefParts = searchable.getKey().split( "/", 2 );

        String source = hrefParts[0];
        String path = hrefParts[1];

        // A space-separated scope attribute takes precedence. Otherwise candidates come from TOC
        // reuse of the normalized href. Either way, only installed products are kept.
        String scope = searchable.getAttribute( MetaData.scope.name() );

        List<String> foundIn = null;

        if ( ! Strings.isBlank( scope ) ) {
            foundIn = Arrays.asList( scope.split( " " ) );
        }
        else {
            foundIn = TocReuse.getFoundInCandidates( item.getHref(), Instance.getRepository() );
        }

        item.setFoundIn( SearchResultItemHelper.getInstalledProducts( foundIn ) );

        item.setPublishDate( getPublishDate( searchable, source, path ) );
        item.setTypes( SearchResultItemHelper.getType( searchable.getAttribute( MetaData.type.name() ) ) );

        return item;
    }

    /**
     * A modified value that fails to parse gives a publish date of 0.
     */
    private static long getPublishDate( final SearchService.Searchable searchable, final String source, final String path ) {
        final String modified = searchable.getAttribute( MetaData.modified.name() );
        long time = 0;
        try {
            time = DateTools.stringToTime( modified );
        }
        catch ( final ParseException e ) {
            // nothing thrown, just set time to (0)
            time = 0;
        }
        return time;
    }
}
