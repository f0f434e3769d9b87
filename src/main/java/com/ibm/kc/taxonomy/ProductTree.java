package com.ibm.kc.taxonomy;

import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Repository;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.toc.TocFragment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The product tree.
 * Because the data can be shared accross threads/requests and needs be
 * updated when a product is added or removed.
 * A straight way is to synchronize add and remove operations.
 * However, it is prone to deadlock.
 * Here we take a assumption that add and remove
 * are called by a single thread.
 *
 * 1. Updating to the tree is private to the class. So that
 * there is one a single point updating content.
 * 2. Content accessing happens in a single thread.
 * 3. Minimize interactions between multiple threads.
 * 4. Only write to the field that is tight to a thread.
 *
 * The following fields break these rules:
 * allProducts:
 *     Shared between updating and accessing content.
 *     Use a concurrent map to address this.
 * lastModified:
 *     Shared between updating and accessing content.
 *     The type is long that could be not updated atomically.
 *     The value is only used by accessing thread.
 *     No need to do the concurrency thing.
 */
final class ProductTree {
    private static final Logger LOG=LoggerFactory.getLogger(ProductTree.class);
    private static final String PRODUCT="product";

    /**
     * Keyed by product id; the root sits under "product".
     */
    private final Map<String, Product> allProducts=
        new ConcurrentHashMap<String, Product>();

    // the time of when the tree is last modified.
    private long lastModified=0;

    // the number of all products
    private int productCount;

    public Product root() {
        return allProducts.get(PRODUCT);
    }

    public Product get(String key) {
        return allProducts.get(key);
    }

    public long lastModified() {
        return lastModified;
    }

    public void add(Map<String, Subject> t, String key) {
        // Set even when the add below returns early, which still invalidates byte and session
        // caches.
        lastModified = System.currentTimeMillis();

        // The root must exist before anything else. Without a "product" subject nothing is added.
        if(allProducts.size()==0) {
            if(!t.containsKey(PRODUCT)) {
                return;
            }
            Subject subject=t.get(PRODUCT);
            Product product=new Product(subject, PRODUCT);
            allProducts.put(PRODUCT, product);

        }

        Repository repo = Instance.getRepository();

        // Only keys present in the taxonomy become products; other keys are logged and ignored.
        if(t.containsKey(key)) {
            if(!allProducts.containsKey(key)) {
                Product product=new Product(t.get(key), key);
                if(isProductFamily(key)) {
                    product.isProductLanding = true;
                    product.href = key+"/"+ProductFamily.getWelcomePage(key);
                    product.isParent = true;
                } else {
                    // A non-family product needs a non-empty TOC under key/toc/. Its href comes
                    // from the first TOC entry.
                    List<Toc> root= new TocFragment(repo, key+"/toc/").items();
                    if(root == null || root.size()==0) {
                        LOG.error("PRODUCT_TREE: Skip product {} due to empty TOC. Please check path or content source.", key);
                       	return;
                    }
                    String welcomePage =  root.get(0).getHref();
                    // accounting for Toc fragments lacking an href attribute
                    product.href = Strings.isBlank(welcomePage) ? null : welcomePage;
                    product.isParent = true;
                }
                add(allProducts, t, product);
                // The count goes up only for newly created products and for an existing node newly
                // turned into a family.
                LOG.debug("PRODUCT_TREE: Product {} added. Installed product number: {}", key, ++productCount);
            } else {
                Product product=allProducts.get(key);
                if(!product.isParent && isProductFamily(key)) {
                    // checks if product was not created as parent of some of the products
                    product.isProductLanding = true;
                    product.href = key+"/"+ProductFamily.getWelcomePage(key);
                    product.isParent = true;
                    LOG.debug("PRODUCT_TREE: Product family {} added. Installed product number: {}", key, ++productCount);
                } else if(product.isParent) {
                    // a product family was already added as a parent to other product
                    if(isProductFamily(key)) {
                        product.isProductLanding = true;
                        product.href = key+"/"+ProductFamily.getWelcomePage(key);
                    }
                    LOG.debug("PRODUCT_TREE: The product key: {} is in use.", key);
                } else {
                LOG.warn("PRODUCT_TREE: Skip {} because there is product configured under this key, and this is not a product family.", key);
                }
            }
        } else {
            if (isReservedTaxonomy(key)) {
                LOG.debug("PRODUCT_TREE: Skipping reserved product key: {}. Taxonomy(t) size: {}", key, t.size());
            } else {
                // error logged if key not found on repository and not a valid reservedTaxonomy
                LOG.error("PRODUCT_TREE: Invalid product key: {}. Taxonomy(t) size: {}", key, t.size());
            }
    }

}

    private boolean isReservedTaxonomy(String key) {
        // The setting is a comma-separated list, compared trimmed and ignoring case.
        String[] books = KCConfig.get(KCProperties.RESERVED_TAXONOMY_KEYS).split(",");
        for (String book: books) {
            if (StringUtils.equalsIgnoreCase(key, StringUtils.trimToEmpty(book))) return true;
        }
        return false;
    }

    /**
     * Precondition: product.id is a key of t, which both callers ensure. Missing parents are
     * created from t and linked upward recursively.
     */
    private static void add(Map<String, Product> products,
        Map<String, Subject> t,
        Product product) {
            String key=product.id;
            products.put(key, product);
            Subject subject=t.get(key);
            List<Subject> parents=subject.parents;
            for(Subject parent:parents) {
                // A parent id may list several keys separated by space or comma. The break below
                // means only the first non-empty key is used.
                String[] ps=parent.id.split("[ ,]");
                // Find the first non empty parent.
                for(String pk:ps) {
                    pk=pk.trim();
                    if(pk.length()==0) continue;
                    if(products.containsKey(pk)) {
                        Product parentProduct=products.get(pk);
                        parentProduct.add(product);
                        handleProductBranchEntitlement(parentProduct); 
                        product.parents.add(parentProduct);
                    }
                    else {
                        Subject parentSubject=t.get(pk);
                        if(parentSubject!=null) {
                            Product parentProduct=new Product(parentSubject,pk);
                            if(parentSubject.isFamily()) {
                                parentProduct.isProductLanding = true;
                                parentProduct.href = ProductFamily.getWelcomePageHref(pk);
                                parentProduct.isParent = true;
                                if(product.isProductLanding) {
                                    LOG.error("Found a nested family: both {} and {} are family!", pk, product.id);
                                }
                            }
                            parentProduct.add(product);
                            handleProductBranchEntitlement(parentProduct); 
                            product.parents.add(parentProduct);
                            // The new parent is stored and linked to its own parents before the
                            // loop goes on.
                            add(products,t,parentProduct);
                        } else {
                            LOG.error("Can not find related subject by key: {}", pk);
                        }
                    }
                    break;
            }

    }
    }

    private static boolean isProductFamily(String key) {

        Subject subject = new Taxonomy().fetch().get(key);

        // additional check may be performed on the subject type
        return subject != null && subject.isFamily();
    }

    public void remove(String key) {
        lastModified = System.currentTimeMillis();
        if (allProducts.containsKey(key)) {
            remove(allProducts.get(key));
            LOG.info("PRODUCT_TREE: Product {} removed. Installed product number: {}", key, --productCount);
        }
    }

    /**
     * Removal cascades upward: a parent left with zero items is removed too. A parent whose items
     * is null is kept.
     */
    private void remove(Product product) {
        allProducts.remove(product.id);
        for (Product parent : product.parents) {
            parent.remove(product);
            if(parent.items != null && parent.items.size() == 0) {
                remove(parent);
            }
        }
    }

    public boolean isEmpty() {
        return allProducts.isEmpty();
    }
    
    /**
     * Handles entitlement of product and its ancestors. Entitlement of an ancestor is updated
     * relative to current entitlement state of its descendants.
     * @param product the parent product to adjust
     */
    private static void handleProductBranchEntitlement(Product product) {
        boolean isProductEntitled = EntitleHelper.isPrivateContent(Instance.getRepository(),product.id);
        // checks if current entitlement differs from default entitlement, performs required adjustment
        if(!isProductEntitled && product.isEntitledBranch && !product.privateProducts.isEmpty()) {
            product.isEntitledBranch = isProductEntitled;
            LOG.debug("PRODUCT_TREE: Product \"{}\" entitlement treated.", product.id);
        }
    }
}
