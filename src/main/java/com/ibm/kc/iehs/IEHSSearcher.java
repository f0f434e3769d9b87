/*
 * A singleton that searches one source's Lucene index and builds that index lazily on the first
 * search for each source and locale pair. INDEXED_SOURCES records, per source, the locale strings
 * already indexed. addToIndex is synchronized on the instance, so concurrent first searches do not
 * index the same pair twice. search decodes the query, scopes it to the source, and turns each
 * result into a Hit whose href has the source prefix and any nl/language/country prefix removed.
 */
package com.ibm.kc.iehs;

import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.lucene.IndexPullByToc;
import com.ibm.kc.lucene.LuceneSearchManager;
import com.ibm.kc.lucene.SearchService;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Utf8Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IEHSSearcher {
  private static final String EMPTY = "";
  /**
   * Maps a source name to the Locale.toString values already indexed for it; it is read and
   * written only inside the synchronized addToIndex.
   */
  private static Map<String, List<String>> INDEXED_SOURCES = new HashMap<String, List<String>>();
  private static final IEHSSearcher INSTANCE = new IEHSSearcher();
  private static final Logger LOG = LoggerFactory.getLogger(IEHSSearcher.class);
  private static final String PATH_NL = "nl/";
  private static final String PATH_SEPARATOR = "/";
  private static final LuceneSearchManager LUCENE = new LuceneSearchManager();
  
  public static IEHSSearcher getInstance() {
    return INSTANCE;
  }

  /**
   * Hidden constructor
   */
  private IEHSSearcher() {}
  
  /**
   * A locale is recorded only after both the pull and the include succeed, so an IOException
   * leaves it unrecorded and the next search retries it.
   */
  private synchronized void addToIndex(String source, Locale locale) {
    List<String> indexedLocales;
    if (INDEXED_SOURCES.containsKey(source)) {
      indexedLocales = INDEXED_SOURCES.get(source);
    } else { 
      indexedLocales = new ArrayList<String>();
      INDEXED_SOURCES.put(source, indexedLocales);
    }
    // Null locale maps to NO_LOCALE
    if (locale == null) {
      locale = Locales.NO_LOCALE;
    }
    // The key is Locale.toString, e.g. "de_DE", so "de" and "de_DE" count as separate indexes.
    String localeKey = locale.toString();
    if (!indexedLocales.contains(localeKey)) {
      try {
        IndexPullByToc.INSTANCE.execute(Instance.getRepository(), locale, source);
        LUCENE.includeIndex(source, locale);
        indexedLocales.add(localeKey);
      } catch (IOException e) {
        LOG.error(e.getLocalizedMessage(), e);
      }
    }
  }
  
  private String getHref(SearchService.Searchable item, String source, Locale locale) {
    String href = item.getKey();
    if (href != null) {
      // strip source/
      String sourcePattern = source + PATH_SEPARATOR;
      if (href.startsWith(sourcePattern)) {
        href = href.replaceFirst(sourcePattern, EMPTY);
      }
      // strip nl/lang/country if appropriate
      if (locale != null && !Locales.NO_LOCALE.equals(locale)) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        StringBuilder nlPattern = new StringBuilder(PATH_NL);
        if (!Strings.isBlank(language)) {
          nlPattern.append(language);
          nlPattern.append(PATH_SEPARATOR);
        }
        // country is optional
        if (!Strings.isBlank(country)) {
          nlPattern.append(country);
          nlPattern.append(PATH_SEPARATOR);
        }
        // Example: source "doc" and locale de_DE turn key "doc/nl/de/DE/a.html" into "/a.html".
        // Key "doc/a.html" also becomes "/a.html" through the else branch, so under a real locale
        // every href starts with '/'.
        if (href.startsWith(nlPattern.toString())) {
          href = href.replaceFirst(nlPattern.toString(), PATH_SEPARATOR);
        }		 else {
          // mark locale scoped content
          href = PATH_SEPARATOR + href;
        }
      }
      return href;
    }
    // Items without a key give a Hit with a null href.
    return null;
  }
  
  public SearchHits search(String query, String source, Locale locale) {
    // A blank query returns the shared empty result before any indexing is triggered.
    if (Strings.isBlank(query)) {
      return SearchHits.EMPTY;
    }
    // Indexing runs before the search so the index exists on first use.
    addToIndex(source, locale);
    SearchHits hits = new SearchHits();    
    String decodedQuery = Utf8Helper.decode(query);
    List<String> parameterList = new ArrayList<String>();
    parameterList.add("scope");
    parameterList.add(source);
    // The parameters form a name/value pair, ["scope", source], which limits hits to this source.
    String [] parameters =  parameterList.toArray(new String[parameterList.size()]);
    // The search receives the locale as given, so it may be null even though indexing used
    // NO_LOCALE.
    SearchService.SearchResult results = LUCENE.search(decodedQuery, locale, parameters);
    if (results != null) {
      List<SearchService.Searchable> items = results.getResult();
      if (items != null) {
        for (SearchService.Searchable item : items) {
          Hit hit = new Hit();
          hit.setHref(getHref(item, source, locale));
          hit.setLabel(item.getTitle());
          hit.setScore(item.getScore());
          hit.setSummary(item.getDescription());
          hits.add(hit);
        }
      }
    }
    return hits;
  } 
}
