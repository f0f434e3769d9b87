package com.ibm.kc.search;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Values of the search request parameters <code>fromDate</code> and <code>toDate</code>.
 */
public final class SearchConstants {

    /** A period back from today: pastWeek, pastMonth or pastYear. */
    public static final Pattern PATTERN_PERIOD = Pattern.compile( "(pastWeek|pastMonth|pastYear)", Pattern.CASE_INSENSITIVE );

    /** A date as {@link #PARAM_VALUE_DATE_FORMAT} writes it. */
    public static final Pattern PATTERN_DATE = Pattern.compile( "\\d{4}-\\d{2}-\\d{2}" );

    /** The ISO date of a request parameter, such as 2014-03-21. */
    public static final DateFormat PARAM_VALUE_DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd" );

    /**
     * Holds constants only and is never instantiated.
     */
    private SearchConstants() {
    }
}
