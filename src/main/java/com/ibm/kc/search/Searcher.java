/*
 * Handles the /search endpoint by turning raw request parameters into a SearchFilter and passing
 * it to the default SearchService. search first clamps paging values and returns
 * SearchResult.EMPTY for a blank query, then calls createSearchFilter. That filter expands every
 * scope, product, os, task and type token through the Taxonomy tree: splitAndExpand calls
 * expandChildren, which calls find and mergeChildren, which call merge. The result is a
 * comma-separated list of subject ids plus their descendants. After the search, each item's
 * foundIn list is pruned to the expanded scope, and the result is flagged as indexing when the
 * index for that scope is not ready.
 */
package com.ibm.kc.search;

import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.api.SearchServiceEndpoint;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;
import com.ibm.kc.utils.Utf8Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/search")
public class Searcher implements SearchServiceEndpoint {

    // --------------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------------

    private boolean contains( String expr, String token, String delimiter ) {
        if ( expr == null)
            return false;

        for ( StringTokenizer t = new StringTokenizer( expr, delimiter );
              t.hasMoreTokens(); ) {
            String item = t.nextToken();
            if ( item != null && item.equalsIgnoreCase( token ) )
                return true;
        }
        return false;
    }

    /**
     * Start and size are always stored as strings, while every other key is stored only when its
     * input is non-blank. Scope is expanded against the "product" taxonomy but, unlike the others,
     * its inner whitespace is not turned into commas.
     */
    private SearchFilter createSearchFilter(int start,
                                            int size,
                                            String locale,
                                            String scope,
                                            String product,
                                            String os,
                                            String task,
                                            String type, 
                                            String fromDate, 
                                            String toDate ) {
        SearchFilter searchFilter = new SearchFilter();

        searchFilter.put( "start", Integer.toString( start ) );
        searchFilter.put( "size", Integer.toString( size ) );

        // The remapped value is checked again because remapLocale can, in principle, return a
        // blank string.
        if ( !Strings.isBlank( locale ) ) {
            locale = remapLocale( locale );
            if ( !Strings.isBlank( locale ) )
                searchFilter.put( "locale", locale );
        }

        if ( ! Strings.isBlank( scope ) ) {
            scope = scope.trim();
            String candidates = splitAndExpand( "product", scope );
            searchFilter.put( "scope", candidates );
        }

        if ( !Strings.isBlank( fromDate ) )
            searchFilter.put( "fromDate", fromDate );
        if ( !Strings.isBlank( toDate ) )
            searchFilter.put( "toDate", toDate );

        if ( !Strings.isBlank( product ) ) {
            // convert spaces to comma first
            product = product.trim();
            // Example: "  db2   was " is trimmed to "db2   was" and becomes "db2,was", so
            // splitAndExpand sees two tokens.
            product = product.replaceAll( "[\\s]+", "," );

            String candidates = splitAndExpand( "product", product );
            searchFilter.put( "product", candidates );
        }

        if ( !Strings.isBlank( os ) ) {
            // convert spaces to comma first
            os = os.trim();
            os = os.replaceAll( "[\\s]+", "," );
            String candidates = splitAndExpand( "operatingsystem", os );
            searchFilter.put( "os", candidates );
        }

        if ( !Strings.isBlank( task ) ) {
            // convert spaces to comma first
            task = task.trim();
            task = task.replaceAll( "[\\s]+", "," );

            String candidates = splitAndExpand( "activity", task );
            searchFilter.put( "task", candidates );
        }

        if ( !Strings.isBlank( type ) ) {
            // convert spaces to comma first
            type = type.trim();
            type = type.replaceAll( "[\\s]+", "," );
            String candidates = splitAndExpand( "type", type );
            searchFilter.put( "type", candidates );
        }

        return searchFilter;
    }

    /**
     * Looks up the taxonomy root for subjectType and finds the first subject whose id holds key.
     * It returns that subject's id merged with all its descendants' ids, comma-separated. If the
     * type is INVALID or no subject matches, key comes back unchanged. For "product", a matched
     * subject whose ids are all absent from the repository yields "", which splitAndExpand
     * replaces with the original token.
     */
    private String expandChildren( String subjectType, String key ) {
        Subject found = null;
        String expanded = "";
        Subject subject = Taxonomy.subject( subjectType );
        if ( subject != Subject.INVALID ) {
            found = find( subject, key );
            if ( found != null ) {
                // if this is 'product', we need to merge only the
                // subjects that do really exist.
                boolean mergeOnSubjectExistOnly = "product".equals( subjectType );
                expanded = mergeChildren( expanded, found, mergeOnSubjectExistOnly );
            }
        }

        // no subject found, just return the key.
        if ( found != null )
            return expanded;
        return key;
    }

    /**
     * Keeps in each item's foundIn only subjects whose key exactly equals, case-sensitively, one
     * comma-separated entry of expandedScope. An item left with no matches gets a null foundIn
     * instead of an empty list.
     */
    private void filterFoundIn( SearchResult result, String expandedScope ) {
        // the filter is not required.
        if ( result == null || expandedScope == null )
            return;

        String tokens[] = expandedScope.split( "," );

        // using set instead of list to quick 'exist check'
        Set<String> filteredScopes = new HashSet<String>();

        // add items using list
        // we do it this way to speed up the lookup below.
        filteredScopes.addAll( Arrays.asList( tokens ) );

        // loop thru all the result items
        for ( SearchResultItem item : result.getItems() ) {

            // get foundIn list for this item
            List<TaxonomySubject> subjects = item.getFoundIn();

            // apparently there is no foundIn, continue checking other item
            if ( subjects == null )
                continue;

            // the output container
            List<TaxonomySubject> filteredSubjects = new ArrayList<TaxonomySubject>();

            // loop thru all the foundIns
            for ( TaxonomySubject subject : subjects ) {
                // get the subject name
                String key = subject.getKey();
                // check the appearance in the filter
                if ( Strings.isNotBlank( key ) && filteredScopes.contains( key ) ) {
                    // Subjects with a blank key are always dropped, even if the scope somehow
                    // contains an empty entry.
                    filteredSubjects.add( subject );
                }
            }

            if ( filteredSubjects.size() > 0 ) {
                // replace the old
                item.setFoundIn( filteredSubjects );
            }
            else {
                item.setFoundIn( null );
            }

        }
    }

    /**
     * Depth-first, pre-order search: a subject matches when key equals, ignoring case, one of the
     * space-separated values in its id, and the first match in that order wins.
     */
    private Subject find( Subject subject, String key ) {
        if ( contains( subject.getId(), key, " " ) )
            return subject;

        List<Subject> items = subject.getItems();
        for ( Subject item : items ) {
            if ( item != null ) {
                Subject found = find( item, key );
                if ( found != null )
                    return found;
            }
        }

        return null;
    }

    /**
     * Appends each token of newValue, split by newDelimiter as a regex, to existingValue using
     * existingDelimiter. A token is skipped when it is already present ignoring case, including
     * tokens added earlier in this same call. Example: merge("a,B", "b c", ",", " ") sees existing
     * tags [a, b], skips "b" and returns "a,B,c". With an empty existingValue the buffer starts
     * empty, so the first tag gets no leading delimiter.
     */
    private String merge( String existingValue,
                          String newValue,
                          String existingDelimiter,
                          String newDelimiter ) {
        StringBuilder buffer = new StringBuilder();

        buffer.append( existingValue );

        String[] existingValues = existingValue.toLowerCase().split( existingDelimiter );

        // using list instead of set to utilize List.contains()
        List<String> existingTags = new ArrayList<String>();
        existingTags.addAll( Arrays.asList( existingValues ) );

        String[] newValues = newValue.split( newDelimiter );
        for ( int i = 0; i < newValues.length; i++ ) {
            String newTag = newValues[i];

            if ( !existingTags.contains( newTag.toLowerCase() ) ) {
                // add delimiter only if there are more than one
                if ( buffer.length() > 0 )
                    buffer.append( existingDelimiter );

                buffer.append( newTag );
                existingTags.add( newTag.toLowerCase() );
            }
        }

        return buffer.toString();
    }

    /**
     * Walks the subject and then its children recursively, merging each id's space-separated
     * values into the comma list. In existence-only mode the whole id is checked against the
     * repository and skipped when absent, but its children are still visited.
     */
    private String mergeChildren( String expanded, Subject subject, boolean mergeOnSubjectExistOnly ) {
        if ( subject == null || subject == Subject.INVALID )
            return expanded;

        if ( mergeOnSubjectExistOnly ) {
            // only merge the subjects that exist in the repository.
            if ( Instance.getRepository().exists( subject.getId() ) )
                expanded = merge( expanded, subject.getId(), ",", " " );
        }
        else {
            // this is the convention that we use 'space' as the delimiter for
            // multiple value to put in one lucene 'field'.
            expanded = merge( expanded, subject.getId(), ",", " " );
        }

        List<Subject> children = subject.getItems();
        if ( children != null ) {
            for ( Subject child : children ) {
                expanded = mergeChildren( expanded, child, mergeOnSubjectExistOnly );
            }
        }

        return expanded;
    }

    private static final Logger LOG = LoggerFactory.getLogger( Searcher.class );

    private static final Locale PORTUGUESE_PORTUGAL = new Locale( "pt", "pt" );
    /**
     * A start below this becomes this value; a size below SIZE_MIN becomes SIZE_DEFAULT, not
     * SIZE_MIN, and a size above SIZE_MAX becomes SIZE_MAX.
     */
    private static final int START_MIN = 0;
    private static final int SIZE_DEFAULT = 10;
    private static final int SIZE_MIN = 1;
    private static final int SIZE_MAX = 20;

    /**
     * Matches by string prefix and suffix: "en_US" becomes "en", "ja-JP" becomes "ja", "pt_PT"
     * becomes "pt", while "pt_BR" and other locales pass through unchanged.
     */
    private String remapLocale( String locale ) {
        if ( Strings.isBlank( locale ) )
            return locale;

        // reduce the locale to the language for 'en', 'ja' and 'pt_PT'.
        if ( locale.toLowerCase().startsWith( Locale.ENGLISH.getLanguage() ) )
            locale = Locale.ENGLISH.getLanguage();
        else if ( locale.toLowerCase().startsWith( Locale.JAPANESE.getLanguage() ) )
            locale = Locale.JAPANESE.getLanguage();
        else if ( locale.toLowerCase().startsWith( PORTUGUESE_PORTUGAL.getLanguage() ) &&
                  locale.toUpperCase().endsWith( PORTUGUESE_PORTUGAL.getCountry() ) )
            locale = PORTUGUESE_PORTUGAL.getLanguage();

        return locale;

    }

    /**
     * Paging is clamped before the blank-query check, so the limits are applied even to queries
     * that end up empty. Example: start -5, size 0 becomes start 0, size 10; size 50 becomes 20.
     */
    @Override
    public SearchResult search( String query,
                                int start,
                                int size,
                                String locale,
                                String scope,
                                String product,
                                String os,
                                String task,
                                String type,
                                String fromDate,
                                String toDate ) {
        if ( start < START_MIN ) {
            LOG.debug( "Search request param 'start'='{}', under limit, changing to default min limit: '{}'", start, START_MIN );
            start = START_MIN;
        }
        if ( size < SIZE_MIN ) {
            LOG.debug( "Search request param 'size'='{}', under limit, changing to default value: '{}'", size, SIZE_DEFAULT );
            size = SIZE_DEFAULT;
        }
        if ( size > SIZE_MAX ) {
            LOG.debug( "Search request param 'size'='{}', over limit, changing to default max limit: '{}'", size, SIZE_MAX );
            size = SIZE_MAX;
        }
        if ( Strings.isBlank( query ) ) {
            LOG.debug( "Query not specified. Returing empty result." );
            return SearchResult.EMPTY;
        }
        SearchFilter searchFilter = createSearchFilter( start,
                                                        size,
                                                        locale,
                                                        scope,
                                                        product,
                                                        os,
                                                        task,
                                                        type,
                                                        fromDate,
                                                        toDate );

        SearchService searchService = SearchServiceProvider.getDefault();
        // Only the query is decoded; the filter values are passed to the service as they arrived
        // or as they were expanded.
        SearchResult result = searchService.search( Utf8Helper.decode( query ), searchFilter );

        // the "foundIn" tag may contains hidden/unentitled product, filter
        // those out
        String expandedScope = searchFilter.getValue( "scope" );
        // The pruning uses the same expanded scope sent to the service; if the filter holds no
        // scope, getValue's null makes filterFoundIn leave every item untouched.
        filterFoundIn( result, expandedScope );

        // check the searchability of the result
        result.setIndexing( ! searchService.isIndexReady( searchFilter ) );

        return result;
    }

    /**
     * Walks the comma tokens in order, skipping any token already present, ignoring case, in the
     * list built so far, for example because an earlier token's expansion included it. Each kept
     * token is expanded and merged with duplicates removed, so "db2,was" yields each subject's id
     * followed by its descendants' ids.
     */
    private String splitAndExpand( String subjectType, String subjects ) {
        String expanded = "";
        for ( StringTokenizer t = new StringTokenizer( subjects, ",", false );
              t.hasMoreTokens(); ) {
            String token = t.nextToken();
            String originalToken = token;
            if ( !contains( expanded, token, "," ) ) {
                token = expandChildren( subjectType, token );
                // there is no children, just use it
                if ( Strings.isBlank( token ) )
                    token = originalToken;
                expanded = merge( expanded, token, ",", "," );
            }
        }
        return expanded;
    }
}
