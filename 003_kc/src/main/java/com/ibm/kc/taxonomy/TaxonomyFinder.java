package com.ibm.kc.taxonomy;

import com.ibm.common.core.Strings;
import com.ibm.kc.KCComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyFinder implements KCComponent {

    /**
     * The last time the index was built.
     */
    private static long LAST_INDEX = 0;

    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyFinder.class);

    private static final ConcurrentHashMap<String, Subject> products = new ConcurrentHashMap<String, Subject>();

    private static final String CHAR_UNDERSCORE = "_";

    private static final String INVALID_KEY_PATTERN = "[^0-9a-zA-Z_]";

    /**
     * Obtains canonical product keys.
     *
     * @param key
     * @return the canonical product key.
     */
    public static String denormalizeProductKey(String key) {
        // Returns the canonical id of the product matching the key after normalization, or null.
        // "my-prod" is looked up as "my_prod".
        if (Strings.isNotBlank(key)) {
            final String normalizedKey = normalizeKey(key);
            final Subject subject = findProductByKey(normalizedKey);
            if (subject != null && subject != Subject.INVALID) {
                return subject.getId();
            }
        }
        return null;
    }

    /**
     * Finds a product by the given key name.
     * The key is normalized and lowercased before the lookup, the same way
     * the indexed product keys are.
     *
     * @param key
     * @return the product with the given key.
     */
    public static Subject findProductByKey(String key) {
        if (Strings.isBlank(key)) {
            return null;
        }

        // The index is rebuilt lazily whenever the taxonomy was loaded after the last index build.
        indexAll();

        //Now we can consider the normalized product key respectively
        key = normalizeKey(key);
        key = key.toLowerCase();
        if (products.containsKey(key)) {
            return products.get(key);
        }

        return null;
    }

    private static void indexAll() {
        if (!isMostRecent()) {
            indexProducts();

            LAST_INDEX = System.currentTimeMillis();
        }
    }

    private static void indexProducts() {
        final Subject root = Taxonomy.subject("product");
        // Without a valid product root the existing index is kept as it is.
        if(root!=null && root!=Subject.INVALID) {
            final Map<String, Subject> index = new HashMap<String, Subject>();
            indexSubject(root, index);
            // Adding before pruning means the map is never emptied during a rebuild. Concurrent
            // lookups see an old or a new entry.
            products.putAll(index);
            products.keySet().retainAll(index.keySet());
        }

        LOG.debug("TaxonomyFinder completes indexing with {} products.", products.size());
    }

    private static void indexSubject(final Subject subject, final Map<String, Subject> index) {
        if(subject!=null) {
            // The whole id is normalized, not split. An id "a b" is indexed as "a_b".
            String key = subject.getId();
            key = TaxonomyFinder.normalizeKey(key);
            if(Strings.isNotBlank(key)) {
                key = key.toLowerCase();
                // The first subject in depth-first order from the root wins a normalized key. The
                // root itself is indexed as "product".
                if(!index.containsKey(key)) {
                    index.put(key, subject);
                }
            }

            final List<Subject> children = subject.getItems();
            if(children!=null) {
                for(final Subject child: children) {
                    indexSubject(child, index);
                }
            }
        }
    }

    private static boolean isMostRecent() {
        return LAST_INDEX > Taxonomy.getLastModified();
    }

    /**
     * Normalizes a product key.
     *
     * @param value - input string
     * @return the normalized key
     */
    public static String normalizeKey(String value) {
        // Blank input, null included, is returned unchanged. Case is kept: "Foo-Bar.1" becomes
        // "Foo_Bar_1".
        if (Strings.isNotBlank(value)) {
            // replace all invalid chars (any char that is not a letter, digit, or the underscore)
            // with an underscore. This is done to convert characters like "-" into underscore
            value = value.replaceAll(INVALID_KEY_PATTERN, CHAR_UNDERSCORE);
        }

        return value;
    }

    private static void reset() {
        products.clear();
        // Zero forces a full reindex on the next lookup.
        LAST_INDEX = 0;
    }

    @Override
    public String getName() {
        return TaxonomyFinder.class.getSimpleName();
    }

    @Override
    public void start()
    throws Exception {
        indexAll();
    }

    @Override
    public void stop()
    throws Exception {
        reset();
    }

}
