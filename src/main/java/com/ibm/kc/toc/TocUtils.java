package com.ibm.kc.toc;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.topic.Topic;
import com.ibm.kc.topic.Utils;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.Locales;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TocUtils {
	
	private static final DiskCache<Object> CACHE = new DiskCache<Object>();
	
	private static final String DITAMAP_POSTFIX = ".ditamap", ENCODED_CHARS = "1234567890ABCDEF", HASH = "#", ID_DELIMITER = "@", XML_POSTFIX = ".xml";
	private static final int ID_LENGTH = 10;
	private static final Logger LOG = LoggerFactory.getLogger(TocUtils.class);
	private static final Random RANDOM = new SecureRandom();
	/**
	 * Matches the suffix from appendRandomId: "@" plus exactly ID_LENGTH uppercase hex characters
	 * at the end. For example, "intro@0A1B2C3D4E" gives group 1 = "intro".
	 */
	private static final Pattern RANDOM_ID_PATTERN = Pattern.compile("(.+)" +
			ID_DELIMITER + "[0-9A-F]{"+ ID_LENGTH +"}$");

	/**
	 * Append random id for the toc/@id value.
	 * @param id an id
	 * @return an id with random id
	 */
	public static String appendRandomId(String id){
		StringBuilder buffer = new StringBuilder();
		buffer.append(id);
		buffer.append(ID_DELIMITER);
		buffer.append(TocUtils.randomString(ID_LENGTH));
		return buffer.toString();
	}


	/**
	 * Get all extract publish date for toc.xml.
	 * @param product product name/key
	 * @return publish date/dates, nl-strings is the key, publish date the value.
	 * It can be null.
	 */
	public static Map<Locale, String> getAllTocPublishDate(String product) {
		Map<Locale, String> result = new HashMap<Locale, String>();
		
		String cacheKey = product + "/" + "meta";
		// Returns an empty map when the cache has no entry. It returns null only when the entry
		// exists but holds no map.
		if(CACHE.mappingExist(cacheKey)){
			Map<String, String> productMaps = CACHE.getAsMap(cacheKey);
			if (productMaps == null) {
				return null;
			}

			for (String key : productMaps.keySet()) {
				// A modified date always wins over a created date for the same locale, whatever
				// order the keys come in.
				if(key.endsWith(".modifieddatetoc")){
					String nlstr = key.substring(0, key.indexOf(".modifieddatetoc"));
					result.put(Locales.of(nlstr), productMaps.get(key));
				}else if(key.endsWith(".createddatetoc")){
					String nlstr = key.substring(0, key.indexOf(".createddatetoc"));
					if(!result.containsKey(Locales.of(nlstr))){
						result.put(Locales.of(nlstr), productMaps.get(key));
					}
				}
			}
		}
		return result;
	}
	
	
	private static Toc getFirstNonWrapperToc(final Repository repo, final Locale locale, List<Toc> tocs){
		final Set<Toc> ans = new HashSet<Toc>();
		if(tocs != null && tocs.size() > 0){
			new TocVisitor(repo, locale).foreach(new Closure<Toc>() {
				@Override
				public void execute(Toc toc) {
					// Only the first non-wrapper toc in visit order is kept. Once the set is
					// non-empty, later matches are ignored.
					if (ans.isEmpty() & !TocUtils.isWrapper(toc)){
						ans.add(toc);
					}
				}
			}).process(tocs);
		}
		if (!ans.isEmpty()){
			return ans.iterator().next();
		}
		return null;
	}

	/**
	 * Find publish date for toc.xml, the extract first, then topic
	 * if the topic also cannot get the date, then get book date.
	 * @param source source/product key
	 * @param locale locale
	 * @param repo repository
	 * @param tocs tocs/topocs for the repository
	 * @return publish date/dates
	 */
	public static long getPublishDate(String source, Locale locale, Repository repo, List<Toc> tocs) {
		long publishDate = -1;
		
		Map<Locale, String> dateMap = TocUtils.getAllTocPublishDate(source);
		if(dateMap != null){
			Locale effectiveLocale = locale;
			// If the requested locale has no date, fall back to Locale.US.
			if(!dateMap.containsKey(effectiveLocale)){
				effectiveLocale = Locale.US;
			}
			if(dateMap.containsKey(effectiveLocale)){
				String strDate = dateMap.get(effectiveLocale);
				publishDate = TocUtils.transStrDate(strDate);
			}
		}
		
		// -1 means no date yet. The fallbacks run in order: cached toc date, first non-wrapper
		// topic, then book last-modified.
		if(publishDate == -1){
			if(tocs == null || tocs.isEmpty())
				tocs = TocTree.loadTocTree(repo, source, locale);
			if(tocs.size() > 0) {
				Toc toc = TocUtils.getFirstNonWrapperToc(repo, locale, tocs);
				if (toc != null && toc.getHref() != null){
					Topic topic = Topic.load(toc.getHref(), locale, repo);
					if (topic != null){
						// A positive published time is preferred. Otherwise the topic's
						// last-modified time is used, and whichever is chosen is cached.
						if(topic.published() > 0){
							publishDate = topic.published();
						}else{
							publishDate = topic.lastModified();
						}
						Utils.setCacheTopicPublishDate(source, topic.getID(), publishDate);
					}
				}
			}
		}
		if(publishDate == -1 && repo.getBook(source) != null){
			publishDate = repo.getBook(source).lastModified();
		}
		return publishDate;
	}

	
	/**
	 * Exam whether a toc is wrapper is based on the following:
	 * 1) there is a .ditamap in its href value
	 * 2) there is a "#" in the id but not in the first place
	 * 3)it has no title, while its id value endswith .xml or .ditamap
	 * @param toc toc to be checked
	 * @return true if it is, false otherwise
	 */
	public static boolean isWrapper(Toc toc) {
		// toc.id must not be null. A "#" at index 0 does not mark a wrapper.
		return (Strings.isNotBlank(toc.href) && toc.href.endsWith(DITAMAP_POSTFIX))
			|| toc.id.indexOf(HASH) > 0
			|| (toc.title == null && (toc.id.endsWith(XML_POSTFIX) || toc.id.endsWith(DITAMAP_POSTFIX)));

	}


	/**
	 * Generate a random string given the length of the string.
	 * @param length length of the random string
	 * @return a random string
	 */
	public static String randomString(int length) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is one of 16 hex digits, drawn from SecureRandom.
			char character = ENCODED_CHARS.charAt(RANDOM.nextInt(ENCODED_CHARS.length()));
			buffer.append(character);
		}
		return buffer.toString();
	}

	/**
	 * Remove the random id from the toc/@id
	 * @param id toc/@id with random id
	 * @return toc/@id without random id
	 */
	public static String removeRandomId(String id) {
		if (Strings.isNotBlank(id)){
			Matcher matcher = RANDOM_ID_PATTERN.matcher(id);
			if (matcher.matches() && matcher.groupCount() == 1){
				return matcher.group(1);
			}
		}
		return id;
	}

	/**
	 * Transform a String-format(yyyy-MM-dd) self defined time to long format
	 * @param strDate String Format self defined time
	 * @return long format time(Millis milliseconds), if strDate is empty or blank, return -1.
	 */
	public static long transStrDate(String strDate){
		long result = -1;
		try{
			if(Strings.isNotBlank(strDate)){
				// A new formatter is created per call because SimpleDateFormat is not thread-safe.
				// The result is midnight in the default time zone. On a parse failure the error is
				// logged and -1 is returned.
				result = new SimpleDateFormat("yyyy-MM-dd").parse(strDate).getTime();
			}
		}catch (Exception e){
			LOG.error("Publish date error format: {} ", strDate);
		}
		return result;
	}

}
