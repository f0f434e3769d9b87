/*
 * Serves typeahead suggestions from one static prefix index that is shared by every instance and
 * request. The index holds two kinds of entry. Product and family landing-page entries are added
 * and removed through the static add/remove calls. Product filter entries are rebuilt from the
 * flattened product list whenever the repository reports a change since LAST_CHECKED. suggest()
 * searches the index by the typed prefix and sorts the hits. It keeps at most LIMIT_CANDIDATE
 * entitled entries of each kind and returns them as JSON. Every index change is made while holding
 * the prefixIndexer lock.
 */
package com.ibm.kc.typeahead;

import com.google.gson.Gson;
import com.ibm.kc.Instance;
import com.ibm.kc.api.SuggestServiceEndpoint;
import com.ibm.kc.content.Repository;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.security.User;
import com.ibm.kc.taxonomy.Product;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/suggest")
public class Suggest implements SuggestServiceEndpoint {
    private static final Logger LOG = LoggerFactory.getLogger(Suggest.class);

    private static final LandingPageHelper helper = new LandingPageHelper();
    private static final PrefixIndexer<Entry> prefixIndexer = new PrefixIndexer<Entry>();
    private static final ProductFilterTreeFlatter filterFlatter = new ProductFilterTreeFlatter();
    private static final Gson gson = new Gson();
    
    /**
     * Starts at zero so the first suggest() call asks the repository about changes since time
     * zero.
     */
    private static Long LAST_CHECKED = 0l;
    /**
     * Applied separately to landing-page entries and to filter entries, so a response can hold up
     * to twelve entries in total.
     */
    private static int LIMIT_CANDIDATE = 6;

    @Context HttpServletRequest req;
    private static final String AUTH_USER = "user";
    
    public static void add(String key) {
        LOG.debug("Found product {}", key);
        // The lookup, title fetch and indexing run under the index lock, so a product's landing
        // entry and its family entry are added together with respect to other add/remove/rebuild
        // calls.
        synchronized (prefixIndexer) {
            String href = helper.getLandingPageHref(key);
            // A product with no landing page gets no entry of its own, but its family entry may
            // still be added below.
            if (StringUtils.isNotEmpty(href)) {
                LOG.info("Found product landingpage {} for product {}", href, key);
                String content = helper.getPageConntent(key, href);
                String title = LandingPageHelper.getTitle(content);
                ProductEntry entry = new ProductEntry();
                entry.setProductLanding(true);
                entry.setTitle(title);
                entry.setId(key);
                // The stored href is prefixed with the key, e.g. key "p1" and href "index.html"
                // give "p1/index.html"; the entry is indexed under its page title.
                entry.setHref(key + "/" + href);
                prefixIndexer.index(entry, title);
            }

            //If the key is family, we don't need add family info. 
            if (ProductFamily.isFamily(key)) return;

            //Try to find family key for product, if so, add family landing page node in Typeahead.
            Map<String, Subject> map = new Taxonomy().fetch();
            // Keys not in the taxonomy skip the family step.
            Subject subject = map.get(key);
            if (subject != null) {
                List<Subject> parents = subject.getParents();
                // Only the first parent is followed at each level. For a chain P -> G (not a
                // family) -> F (family), F is indexed once, and the walk stops at the first family
                // found.
                while (parents != null && parents.size() > 0) {
                    Subject parent = parents.get(0);
                    if (parent.isFamily()) {
                        ProductEntry entry = new ProductEntry();
                        entry.setProductLanding(true);
                        String title = parent.getName();
                        entry.setTitle(title);
                        entry.setId(parent.getId());
                        entry.setHref(parent.getId() + "/" + "welcome");
                        // Several products can share a family, so the family entry is indexed only
                        // if the index does not already contain it.
                        boolean exist = prefixIndexer.contains(entry);
                        if (!exist) {
                            LOG.debug("Add family into index. {}:{}", title, entry.getHref());
                            prefixIndexer.index(entry, title);
                        } else {
                            LOG.debug("Found existing family landing page {} for product {}",
                                parent.getId(), key);
                        }
                        break;
                    }
                    parents = parent.getParents();
                }
            }
        }
    }

    public static void remove(String key) {
        synchronized (prefixIndexer) {
            LOG.info("Remove {} typeahead info.", key);
            // Only the key is set on the entry handed to the indexer for removal.
            ProductEntry entry = new ProductEntry();
            entry.setId(key);
            prefixIndexer.remove(entry);
        }
    }
    
    private void buildProductFilterTree() {
        // The product list is fetched before taking the lock, so the lock is held only while the
        // index is updated.
        List<Product> productFilter = filterFlatter.getAllProduct();
        synchronized (prefixIndexer) {
            for (Product product : productFilter) {
                ProductFilterEntry entry = new ProductFilterEntry();
                entry.setId(product.getId());
                entry.setTitle(product.getName());   
                // Each filter entry is removed first and then indexed again under the current
                // product name.
                prefixIndexer.remove(entry);
                prefixIndexer.index(entry, product.getName());
            }
        }
    }

    @Override
    @GET
    @Path("{input}")
    public String suggest(@PathParam("input") String input) {
        Repository repo = Instance.getRepository();
        if (repo.isChangedSince(LAST_CHECKED)) {
            // The timestamp is recorded before the rebuild starts.
            LAST_CHECKED = System.currentTimeMillis(); 
            LOG.info("Rebuild product tree for Suggest API.");
            buildProductFilterTree();
        }
        TypeAheadModel model = TypeAheadModel.create();
        List<Entry> products = prefixIndexer.search(input);
        sort(products, input);
        // Both counters keep scanning the whole sorted list. For example, 10 entitled product
        // entries and 2 entitled filters yield 6 products and 2 filters. Entries of any other type
        // are ignored.
        int num_langdingPage = 0, num_productFilter = 0; 
        for (Entry entry : products) {
            if (entry instanceof ProductEntry && num_langdingPage < LIMIT_CANDIDATE) {
                ProductEntry prod = (ProductEntry)entry;
                // Entitlement is checked per candidate, so an entry the user cannot see does not
                // use up a slot.
                if (EntitleHelper.isCurrentUserEntitledFor(repo, prod.getId())) {
                    model.getProduct().add(prod);
                    num_langdingPage ++;
                }
            } else if (entry instanceof ProductFilterEntry && num_productFilter < LIMIT_CANDIDATE) {
                ProductFilterEntry prodFilter = (ProductFilterEntry)entry;
                if (EntitleHelper.isCurrentUserEntitledFor(repo, prodFilter.getId())) {
                    model.getFilter().add(prodFilter);
                    num_productFilter ++;
                }
            }
        }
        return gson.toJson(model);
    }

    /**
     * Sort the products suggestions by comparing their lower-cased titles
     * with the Levenshtein distance comparator.
     *  
     * @param products
     * @param query
     */
    void sort(List<Entry> products, final String query) {
        Collections.sort(products, new Comparator<Entry>() {
            @Override
            public int compare(Entry e1, Entry e2) {
                // Null entries or null titles compare as empty strings, and the titles are
                // lower-cased first.
                String title1 = (e1 != null && e1.getTitle() != null ? e1.getTitle().toLowerCase() : "");
                String title2 = (e2 != null && e2.getTitle() != null ? e2.getTitle().toLowerCase() : "");
                return LevenshteinDistance.comp(title1, title2);
            }
        });
    }
    
    public String getCurUserId() {
        try {
            // Returns null when there is no session, when the "user" attribute is missing, or when
            // that attribute is not a User, because the resulting exception is caught.
            return ((User) req.getSession(false).getAttribute(AUTH_USER)).getUID();
        } catch (Exception e) {
            return null;
        } 
    }

}
