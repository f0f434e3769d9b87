package com.ibm.kc.taxonomy;

import com.ibm.common.core.Strings;
import com.ibm.kc.KCComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes the taxonomy products by their normalized keys.
 *
 */
public class TaxonomyFinder implements KCComponent {
  private static long LAST_INDEX = 0;
  private static final Logger LOG = LoggerFactory.getLogger(TaxonomyFinder.class);
  /**
   * Keyed by normalized, lower-cased subject id.
   */
  private static final ConcurrentHashMap<String, Subject> products = new ConcurrentHashMap<String, Subject>();

  /**
   * Key normalization constants
   *
   */
  private static final String CHAR_UNDERSCORE = "_";
  /**
   * Example: "IBM MQ-9.0" normalizes to "IBM_MQ_9_0".
   */
  private static final String INVALID_KEY_PATTERN = "[^0-9a-zA-Z_]";

  /**
   * Resolves the given key to the ID of the product taxonomy it is
   * associated with. The key is normalized before the lookup.
   *
   * @return <tt>null</tt> if can't be denormalized.
   * @see #findProductByKey(String)
   * @see #normalizeKey(String)
   */
  public static String denormalizeProductKey(String key) {

    if (Strings.isNotBlank(key)) {
      String normalizedKey = normalizeKey(key);
      Subject subject = findProductByKey(normalizedKey);
      if (subject != null && subject != Subject.INVALID) {
        return subject.getId();
      }
    }
    return null;
  }

  /**
   * Finds the product taxonomy associated with the given key.
   *
   * @param key
   * @return null if no product has been found for key.
   */
  public static Subject findProductByKey(String key) {
    if (Strings.isBlank(key)) {
      return null;
    }
    // Reindexes lazily, on lookup, after any taxonomy load.
    if (!isMostRecent()) {
      indexAll();
    }
    key = normalizeKey(key);
    // Lowercasing here and in indexSubject makes lookups case-insensitive.
    key = key.toLowerCase();
    if (products.containsKey(key)) {
      return products.get(key);
    }
    return null;
  }

  /**
   * Ensures that whatever is indexed is the most update-to-date.
   */
  private static void indexAll() {
    if (!isMostRecent()) {
      indexProducts();
      LAST_INDEX = System.currentTimeMillis();
    }
  }

  /**
   * Indexes all Products from the updated taxonomy.
   */
  private static void indexProducts() {
    Subject root = Taxonomy.subject("product");
    // Without a product root the old index is kept, but LAST_INDEX is still advanced by
    // indexAll().
    if ((root != null) && (root != Subject.INVALID)) {
      Map<String, Subject> index = new HashMap<String, Subject>();
      indexSubject(root, index);
      // putAll before retainAll, so concurrent lookups never see an empty index mid-refresh; stale
      // keys are dropped afterwards.
      products.putAll(index);
      products.keySet().retainAll(index.keySet());
    }
    LOG.info("TaxonomyFinder completes indexing with {} products.", products.size());
  }

  /**
   * Recursively indexes the subject tree to find the subject for the products.
   * If many products have the same key, the first one is indexed.
   *
   * @param subject
   * @param index
   */
  private static void indexSubject(Subject subject, Map<String, Subject> index) {
    if (subject != null) {
      String key = subject.getId();
      key = normalizeKey(key);
      if (Strings.isNotBlank(key)) {
        key = key.toLowerCase();
        // Depth-first pre-order, so a parent or earlier sibling keeps the key over later subjects.
        if (!index.containsKey(key)) {
          index.put(key, subject);
        }
      }
      List<Subject> children = subject.getItems();
      if (children != null) {
        for (Subject child : children) {
          indexSubject(child, index);
        }
      }
    }
  }

  /**
   * Checks if the loaded Taxonomy is the most recent.
   *
   * @return true if it's the most recent index.
   */
  private static boolean isMostRecent() {
    // Strictly greater, so an index built in the same millisecond as a load counts as stale. With
    // no taxonomy loaded (0) and LAST_INDEX 0, every lookup reindexes.
    return LAST_INDEX > Taxonomy.getLastModified();
  }

  /**
   * Replaces every character that isn't a letter, digit or "<tt>_</tt>"
   * with the "<tt>_</tt>" char.
   *
   * @param value
   * @return normalized key
   */
  public static String normalizeKey(String value) {
    if (Strings.isNotBlank(value)) {
      value = value.replaceAll(INVALID_KEY_PATTERN, CHAR_UNDERSCORE);
    }
    return value;
  }

  private static void reset() {
    products.clear();
    LAST_INDEX = 0;
  }

  public String getName() {
    return TaxonomyFinder.class.getSimpleName();
  }

  public void start() throws Exception {
    indexAll();
  }

  public void stop() throws Exception {
    reset();
  }

}
