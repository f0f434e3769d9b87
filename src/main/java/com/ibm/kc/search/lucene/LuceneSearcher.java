package com.ibm.kc.search.lucene;

import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.content.Book;
import com.ibm.kc.content.Repository;
import com.ibm.kc.content.Statistics;
import com.ibm.kc.lucene.LuceneSearchManager;
import com.ibm.kc.lucene.MetaData;
import com.ibm.kc.privatecontent.PrivateService;
import com.ibm.kc.search.SearchConstants;
import com.ibm.kc.search.SearchFilter;
import com.ibm.kc.search.SearchResult;
import com.ibm.kc.search.SearchService;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.stats.StatsResource;
import com.ibm.kc.utils.Locales;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.DateTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the <code>{@link SearchService}</code> class communicating
 * with lucene.
 * <p/>
 * Subclass might consider setting the 'entitlement' and 'public' property to
 * expose search scope to different audiences.
 * 
 * @see #setEnableEntitledContents(boolean)
 * @see #setEnablePublicContents(boolean)
 */
public class LuceneSearcher implements com.ibm.kc.search.SearchService {

    // ==========================================================================
    // Static
    // ==========================================================================
    private static final Logger LOG = LoggerFactory.getLogger( LuceneSearcher.class );

    /**
     * Used only to move the upper bound one day ahead. It fits in an int and is added to long
     * values.
     */
    private static final int ONE_DAY = 86400000; // 60 * 60 * 24 * 1000

    // --------------------------------------------------------------------------
    // FIELDS
    // --------------------------------------------------------------------------

    private boolean enableEntitled = true;
    /**
     * Both kinds are on by default, so entitled and public scopes are merged.
     */
    private boolean enablePublic = true;
    /**
     * Set by initialize(), which the constructor calls.
     */
    private LuceneSearchManager lucene = null;

    // --------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------

    public LuceneSearcher() {
    	super();
    	// initialize() is overridable. An override runs here, before the subclass's own field
    	// initializers.
    	initialize();
    }

    // --------------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------------

    /**
     * the dateRange filter is special and of the from:
     * <p>
     * <code>[20080320 TO 20080922]</code>
     * <p>
     * 
     * this means that if this filter is specified, an upper and lower bound is
     * required.
     * 
     * @param filters
     * @param luceneFilters
     */
    private void buildFilterForDateRange( final SearchFilter filters,
                                          final List<String> luceneFilters ) {
        // 0 or less is invalid anyway.
        long start = 0;
        // Both bounds stay 0 unless one is found. The filter is added only when both are positive.
        long end = 0;

        if ( filters.contains( "fromDate" ) ) {
            // get the value.
            final String fromDate = filters.getValue( "fromDate" );
            // A blank fromDate adds no date filter, even when toDate is given, because the
            // toDate-only branch below is not reached.
            if ( fromDate != null && fromDate.trim().length() > 0 ) {
                // let's see if this is a pre-defined value.
                final Matcher periodMatcher = SearchConstants.PATTERN_PERIOD.matcher( fromDate );
                // matched !
                if ( periodMatcher.matches() ) {
                    // get the matched value.
                    final String period = periodMatcher.group( 1 );
                    // Group 1 spans the whole pattern, so after a match it is never null.
                    if ( period != null ) {

                        // past week, need to update 'end' as well.
                        if ( "pastWeek".equalsIgnoreCase( period ) ) {

                            // Uses the default time zone. The week runs from seven days before now
                            // up to one day after now.
                            final Calendar calendar = Calendar.getInstance();
                            // add one day to include 'today' in the case that
                            // the publish time is later in the day
                            end = calendar.getTimeInMillis() + ONE_DAY;

                            // roll as one week early from now
                            calendar.add( Calendar.DAY_OF_MONTH, -7 );
                            // get current millis as the starting.
                            start = calendar.getTimeInMillis();

                        }
                        // past month
                        else if ( "pastMonth".equalsIgnoreCase( period ) ) {
                            final Calendar calendar = Calendar.getInstance();
                            // add one day to include 'today', see above
                            end = calendar.getTimeInMillis() + ONE_DAY;

                            // move one month back
                            calendar.add( Calendar.MONTH, -1 );
                            // get the result calendar.
                            start = calendar.getTimeInMillis();
                        }
                        // past year
                        else if ( "pastYear".equalsIgnoreCase( period ) ) {
                            final Calendar calendar = Calendar.getInstance();
                            // add one day to include 'today', see above
                            end = calendar.getTimeInMillis() + ONE_DAY;

                            // roll one year back
                            calendar.roll( Calendar.YEAR, false );
                            // get the result calendar.
                            start = calendar.getTimeInMillis();
                        }
                    }
                }
                else {
                    // it is not a pre-defined range, parse the fromDate as a
                    // date
                    start = this.getTime( fromDate );

                    // do we have any 'toDate'?
                    if ( filters.contains( "toDate" ) ) {
                        final String toDate = filters.getValue( "toDate" );
                        // A concrete fromDate without a toDate leaves end at 0, so no filter is
                        // added.
                        end = this.getTime( toDate );
                    }
                }
            }
        }
        // the fromDate might be omitted.
        // For example, user might do the search with the toDate only
        else if ( filters.contains( "toDate" ) ) {
            // get the toDate then.
            final String toDate = filters.getValue( "toDate" );
            end = this.getTime( toDate );
            // no lower bound: from the first day on
            start = 1;
        }

        // it is valid to create the filter IIF we do have both 'start' and 'end'
        if ( start > 0 && end > 0 ) {
            // DateTools formats in GMT at day resolution, as yyyyMMdd, for example "[20080320 TO
            // 20080922]".
            final String dataRange = String.format( "[%s TO %s]",
            // x from
                                                    DateTools.timeToString( start, DateTools.Resolution.DAY ),
                                                    // end
                                                    DateTools.timeToString( end, DateTools.Resolution.DAY ) );

            // add date range to the filter
            luceneFilters.add( "modified" );
            luceneFilters.add( dataRange );
        }

    }

    /**
     * return the parsed number of the date in ISO format.
     * 
     * @param isoDate
     *            the date string in URL-formatted.
     * @return the parsed date. '0' if failed to parse it.
     * @see SearchConstants#PARAM_VALUE_DATE_FORMAT
     */
    private long getTime( final String isoDate ) {

        // for 'from', we do need a 'from'!
        final Matcher dateMatcher = SearchConstants.PATTERN_DATE.matcher( isoDate );

        // match?
        if ( dateMatcher.matches() ) {
            // The pattern only checks the yyyy-MM-dd shape. The format is lenient by default, so
            // an out-of-range month or day rolls over instead of failing.
            try {
                // try to parse the from date
                final Date date = SearchConstants.PARAM_VALUE_DATE_FORMAT.parse( isoDate );
                // get the value.
                final Calendar calendar = new GregorianCalendar();
                calendar.setTime( date );
                // get the result.
                return calendar.getTimeInMillis();
            }
            catch ( final ParseException e ) {
                LOG.error( e.getLocalizedMessage(), e );
            }
        }

        // 0 means "no bound" to the caller.
        return 0;
    }

    /**
     * Method to build the appropriate scope filter based on the user entitled
     * content and the target booklist.
     * <p>
     * If Public Content is enabled, the filter always include the public
     * booklist. The filter is built as follows:
     * <ol>
     * <li>If no filter scope is selected, add normal entitled scope</li>
     * <li>If filter scope is selected, build intersection between entitled
     * scope and filter.</li>
     * <ol>
     * <p>
     * The method will return false when Public Content is turned off and no
     * entitlement scope has been found. When that happen, no query should be
     * performed.
     * 
     * @param filters
     *            the input filters
     * @param luceneFilters
     *            the output luceneFilters
     * 
     * @return boolean telling whether the search scope has been set.
     */
    private boolean buildFilterForScope( final SearchFilter filters,
                                         final List<String> luceneFilters ) {

        // A list, not a set: a book that is both entitled and named in the scope appears twice.
        final Collection<String> scopes = new ArrayList<String>();

        if ( this.isEntitledContentsEnabled() ) {
            scopes.addAll( this.getEntitledScopes( filters ) );
        }

        if ( this.isPublicContentsEnabled() ) {
            scopes.addAll( this.getPublicScopes( filters ) );
        }

        if ( !scopes.isEmpty() ) {
            final String scopesStr = StringUtils.join( scopes, "," );
            // A scope parameter of "" splits to [""]. The list is then non-empty but joins to
            // blank, so no scope filter is added.
            if ( !Strings.isBlank( scopesStr ) && luceneFilters != null ) {
                luceneFilters.add( "scope" );
                luceneFilters.add( scopesStr );
            }
        }

        // Return (PublicContents || scopes!=empty )
        return this.isPublicContentsEnabled() || !scopes.isEmpty();
    }

    /**
     * append filter for the given tagName to the luceneFilters.
     * 
     * @param tagName
     * @param filters
     * @param luceneFilters
     * 
     * @see #getTagName(String)
     */
    private void buildFilterForTag( final String tagName,
                                    final SearchFilter filters,
                                    final List<String> luceneFilters ) {
        // A missing tag adds nothing. The value is passed through as given.
        if ( filters != null && tagName != null ) {
            if ( filters.contains( tagName ) ) {
                final String name = this.getTagName( tagName );
                final String value = filters.getValue( tagName );
                luceneFilters.add( name );
                luceneFilters.add( value );
            }
        }
    }

    /**
     * Gets current user product entitlement.
     * 
     * If the filter includes scopes parameter, the method will return the
     * intersection of the entitled scope and the filter scope.
     * 
     * @return the current user scope
     */
    protected Collection<String> getEntitledScopes( final SearchFilter filters ) {
        // Get current user entitled content
        final Collection<String> entitledList = EntitleHelper.getEntitledContentForCurrentUser();

        // If the filter includes scopes, build the intersection
        if ( filters != null && filters.contains( "scope" ) ) {
            // the scope list is read from the filter by getPublicScopes.
            final Collection<String> scopeList = this.getPublicScopes( filters );

            // Narrows the entitled books to the requested scope list.
            return Collections3.intersect( entitledList, scopeList );
        }

        // Return the entitledList without any intersection
        return entitledList;
    }

    /**
     * Retrieves a collection of book ID's from which to search, based on the
     * given search filters. This currently originates from the "scope" filter,
     * if present, though it may be overridden.
     * 
     * @param filters
     *            the current search filters
     * @return a collection of book ID's
     */
    protected Collection<String> getPublicScopes( final SearchFilter filters ) {
        // The value is split on ',' with no trimming, so "a, b" yields " b". Trailing empty tokens
        // are dropped by split.
        if ( filters != null && filters.contains( "scope" ) ) {
            final String scopeStr = filters.getValue( "scope" );
            if ( scopeStr != null ) {
                // add scope
                return Arrays.asList( scopeStr.split( "," ) );
            }
        }
        return Collections.emptyList();
    }

    /**
     * Retrieves the appropriate lucene tag name for the given search parameter
     * name.
     * 
     * @param tagType
     *            the search parameter name
     * @return lucene tag name
     */
    private String getTagName( final String tagType ) {
        // Translates request parameter names into MetaData field names. Unknown names pass through
        // unchanged.
        if ( "product".equals( tagType ) )
            return MetaData.product.name();
        else if ( "os".equals( tagType ) )
            return MetaData.operatingsystem.name();
        else if ( "task".equals( tagType ) )
            return MetaData.activity.name();
        else if ( "type".equals( tagType ) )
            return MetaData.type.name();
        else
            return tagType;
    }

    // --------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------

    /**
     * Initialize the private lucene contents.
     */
    @Override
    public void initialize() {
        // Every searcher uses the single manager from PrivateService.
        this.lucene = PrivateService.getSearchService();
    }

    /**
     * Check whether the implemented search is entitled book only.
     * 
     * @return
     */
    protected boolean isEntitledContentsEnabled() {
        return this.enableEntitled;
    }

    /**
     * Check whether the implemented search will search public contents.
     * 
     * @return
     */
    protected boolean isPublicContentsEnabled() {
        return this.enablePublic;
    }

    /**
     * The scope check comes first and may end the search early. Tag filters, the date range,
     * locale, start and size follow. Defaults are start 0 and size 20.
     */
    @Override
    public SearchResult search( final String query, final SearchFilter filters ) {
        // Always init the search
        final List<String> luceneFilters = new ArrayList<String>();

        // Init the scope filter
        if ( !this.buildFilterForScope( filters, luceneFilters ) ) {
            return SearchResult.EMPTY;
        }

        // Apply the filters
        this.buildFilterForTag( "product", filters, luceneFilters );
        this.buildFilterForTag( "os", filters, luceneFilters );
        this.buildFilterForTag( "task", filters, luceneFilters );
        this.buildFilterForTag( "type", filters, luceneFilters );

        // apply the date range
        this.buildFilterForDateRange( filters, luceneFilters );

        // build the filters
        final String[] parameters = luceneFilters.toArray( new String[luceneFilters.size()] );

        // init locale
        Locale locale = null; // or get from search request parameter

        if ( filters.contains( "locale" ) ) {
            String localeValue = filters.getValue( "locale" );
            if ( !Strings.isBlank( localeValue ) ) {
                locale = Locales.of( localeValue );
            }
        }
        // init variables
        int start = 0; // or get from search request parameter
        if ( filters.contains( "start" ) ) {
            String startVal = filters.getValue( "start" );
            // A non-numeric start or size throws NumberFormatException to the caller.
            start = Integer.valueOf( startVal );
        }
        int size = 20; // or get from search request parameter
        if ( filters.contains( "size" ) ) {
            String sizeVal = filters.getValue( "size" );
            size = Integer.valueOf( sizeVal );
        }

        if ( LOG.isTraceEnabled() ) {
            LOG.trace( "Query: {}", query );
            LOG.trace( "filters: {}", parameters );
        }
        // -------------------------------------------------
        // start search
        // -------------------------------------------------
        final SearchResult result = LuceneSearcherResultBuilder.build( this.lucene.search( query,
        // currently null
                                                                                          null,
                                                                                          locale,
                                                                                          start,
                                                                                          size,
                                                                                          parameters ) );
        if ( LOG.isTraceEnabled() ) {
            if ( result != null ) {
                LOG.trace( "Found Total: " + result.getTotal() );
            }
        }

        return result;
    }

    /**
     * when enabled, the search restrict the result to the entitled book only
     * 
     * @param isEnabled
     */
    public void setEnableEntitledContents( final boolean isEnabled ) {
        this.enableEntitled = isEnabled;
    }

    /**
     * when enabled, the search includes the public book list
     * 
     * @param isEnabled
     */
    public void setEnablePublicContents( final boolean isEnabled ) {
        this.enablePublic = isEnabled;
    }

	/**
	 * Not ready until Statistics has started. With no scope, the global index status decides.
	 */
	@Override
	public boolean isIndexReady( SearchFilter filters ) {
	    if ( ! Statistics.isStarted() )
	        return false;
		
		// check if the filters does specify a scope
		String expandedScope = filters.getValue( "scope" );

		// no scope to search, just output the global status
		if ( expandedScope == null )
		    return StatsResource.isIndexReady();
		
		// split the string by comma
		String tokens[] = expandedScope.split(",");
		
		// using set instead of list to quick 'exist check'
		Set<String> filteredScopes = new HashSet<String>();

		// add items using list
		// we do it this way to speed up the lookup below.
		filteredScopes.addAll( Arrays.asList( tokens ) );
		
		// Ready unless some book named in the scope is still indexing. For example, scope "a,b"
		// with b indexing gives false. Scope names that match no book are ignored.
		Repository repo = Instance.getRepository();
		Collection<String> books = repo.sources( false );
		for ( String key : books ) {
		    // get book
		    Book book = repo.getBook( key );
			// if indexing and do match the filter
			if  ( book.isIndexing() && filteredScopes.contains( key ) ) {
				return false;
			}
		}

		return true;
	}
}
