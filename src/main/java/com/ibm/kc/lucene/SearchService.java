package com.ibm.kc.lucene;

import java.util.List;
import java.util.Locale;

/**
 * Results carry start and total along with the hits, so a caller can page through the matches.
 */
public interface SearchService {
	/**
	 * The result of a search.
	 */
	public interface SearchResult {
		/**
		 * Gets search result
		 * 
		 * @return
		 */
		public List<Searchable> getResult();

		/**
		 * Gets the size of search result
		 * 
		 * @return
		 */
		public int size();

		/**
		 * Gets search hit at specified index
		 * 
		 * @param index
		 * @return
		 */
		public Searchable get(int index);

		/**
		 * Determines if search result is empty
		 * 
		 * @return
		 */
		public boolean isEmpty();

		/**
		 * The total result size
		 * 
		 * @return
		 */
		public int total();

		/**
		 * The start index
		 * 
		 * @return
		 */
		public int start();
	}

	/**
	 * A search-able object.
	 */
	public interface Searchable {
		/**
		 * Identifier of snippet
		 * 
		 * @return
		 */
		public String getKey();

		/**
		 * Title (or name) of snippet
		 * 
		 * @return
		 */
		public String getTitle();

		/**
		 * Text description of snippet
		 * 
		 * @return
		 */
		public String getDescription();

		/**
		 * Returns its attribute using specified name
		 * 
		 * @param name
		 * @return
		 */
		public String getAttribute(String name);

		/**
		 * Weight score (in a decimal value)
		 * 
		 * @return
		 */
		public float getScore();
	}

	/**
	 * 检索
	 * @param query
	 * @param locale
	 * @param parameters
	 * @return
	 */
	public SearchResult search(String query, Locale locale, String... parameters);
	
	/**
	 * Searches using advanced query parameters, include sorting
	 * @param keywords
	 * 		the keywords to match
	 * @param sortParam
	 * 		the sort parameter
	 * @param locale
	 * 		the locale to search in
	 * @param expr
	 * 		the attribute name/value pairs used as filters
	 * @return
	 */
	public SearchResult search(String keywords,String sortParam,Locale locale,String...expr);
	
	/**
	 * Searches using advanced query parameters, include sorting, start, total
	 * @param keywords
	 * 		the keywords to match
	 * @param sortParam
	 * 		the sort parameter
	 * @param locale
	 * 		the locale to search in
	 * @param start
	 * 		the position of the first hit to return
	 * @param total
	 * 		the total results count to get
	 * @param expr
	 * 		the attribute name/value pairs used as filters
	 * @return
	 */
	public SearchResult search(String keywords,String sortParam,Locale locale,int start,int total, String... expr);

	/**
	 * Simple implementation for searchable.
	 */
	abstract class SimpleSearchable implements Searchable {

		/**
		 * Key, title and description read the fields named by the MetaData constants, so a
		 * subclass only has to supply getAttribute and getScore. Renaming a constant changes which
		 * field is read.
		 */
		@Override
		public String getKey() {
			return getAttribute(MetaData.key.name());
		}

		@Override
		public String getTitle() {
			return getAttribute(MetaData.title.name());
		}

		@Override
		public String getDescription() {
			return getAttribute(MetaData.description.name());
		}

		public abstract float getScore();

		public String toString() {
			return getKey() + "@" + getScore();
		}

		/**
		 * Returns the value stored under name. The key, title and description getters above all
		 * depend on it.
		 */
		public abstract String getAttribute(String name);
	}
}
