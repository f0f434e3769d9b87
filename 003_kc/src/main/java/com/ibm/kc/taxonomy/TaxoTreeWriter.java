/*
 * Serves the product taxonomy tree as JSON through JAX-RS. A shared ProductTree lives in an
 * AsyncModel, and every change to it runs in turn on that model's single updater thread. writeTo
 * queues a full rebuild when the tree is flagged dirty or empty, and the rebuild also fills a
 * per-locale byte cache. Requests without an entitled, authenticated session get the cached bytes
 * with public cache headers. Entitled users get bytes built once and kept in their session, sent
 * with private headers.
 */
package com.ibm.kc.taxonomy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;
import com.ibm.common.Predef;
import com.ibm.common.core.Function;
import com.ibm.kc.Instance;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.security.User;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Utf8Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces("application/json")
@Provider

public class TaxoTreeWriter implements MessageBodyWriter<Map<String,Subject>> {

    private static final Logger LOG=LoggerFactory.getLogger(TaxoTreeWriter.class);
	private static final String 	PRIVATE_EXPIRES = "Fri, 01 Jan 1990 00:00:00 GMT";
	private static final String 	PRIVATE_CACHE = "private, max-age=10";
	private static final String 	PUBLIC_CACHE_PREFIX = "public, max-age=10";
    /**
     * Serialized tree per locale. The updater thread writes it and request threads read it, hence
     * a concurrent map; only reset empties it.
     */
    static final Map<Locale,byte[]> CACHE = new ConcurrentHashMap<Locale,byte[]>();
    /**
     * Time of the last cache fill. It is compared with the tree's lastModified to detect add or
     * remove calls made after the cache was built.
     */
    private static long CACHE_TIME=0;
    
    private static final AsyncModel<ProductTree> PRODUCT_TREE=
        AsyncModel.create(new ProductTree(), "ProductTreeUpdater");

    /**
     * Set by refresh and cleared by writeTo just before it queues a rebuild, so one refresh
     * triggers one rebuild request.
     */
    private static boolean isProductTreeDirty=false;

    @Context private HttpServletRequest request;
    @Context private HttpServletResponse response;

    /**
     * Blocks until the empty tree is installed, so the next writeTo sees an empty tree and queues
     * a rebuild.
     */
    public static void reset() {
        CACHE.clear();
        CACHE_TIME=0;
        PRODUCT_TREE.submitAndWait(new Function<ProductTree, ProductTree>() {
                @Override public ProductTree apply(ProductTree obj) {
                    return new ProductTree();
                }});
    }

    // Set up a flag to indicate dirty products tree
    public static void refresh() {
        isProductTreeDirty = true;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType,
                    Annotation[] annotations, MediaType mediaType) {
        // Accepts every type and media type; only the @Produces annotation limits the content
        // type.
        return true;
    }

    @Override
    public long getSize(Map<String, Subject> t, Class<?> type, Type genericType,
                    Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is unknown, so the body is streamed.
        return -1;
    }

    @Override
    public void writeTo(final Map<String,Subject> t, Class<?> type,
                    Type genericType, Annotation[] annotations,
                    MediaType mediaType,
                    MultivaluedMap<String, Object> httpHeaders,
                    OutputStream entityStream) throws IOException {

            // Snapshot taken before any rebuild is queued. Because the rebuild runs
            // asynchronously, this request still serializes the old or empty tree.
            ProductTree pt = PRODUCT_TREE.get();

            if(isProductTreeDirty || pt.isEmpty()) {
                isProductTreeDirty = false;

                // Source keys are read on the request thread and captured by the rebuild function.
                final Collection<String> keys=Instance.getRepository()
                    .sources(false, true);

                // The timestamped submit drops this rebuild unless Taxonomy.getLastModified() is
                // later than the newest still-pending one. Repeated requests with the same
                // taxonomy time therefore queue at most one rebuild at a time.
                PRODUCT_TREE.submit(
                    new Function<ProductTree, ProductTree>() {
                        @Override public ProductTree apply(ProductTree obj) {
                            // Builds a fresh tree instead of changing obj; the returned tree
                            // replaces the model's object when this function returns.
                            ProductTree pt=new ProductTree();
                            for(String key: keys) {
                                pt.add(t,key);
                            }
                            // Set after all adds, so CACHE_TIME is at least the tree's
                            // lastModified and open() will choose the cache. For example, with the
                            // last add at 1000 and the cache filled at 1005, 1005 < 1000 is false.
                            CACHE_TIME = System.currentTimeMillis();
                            LOG.debug("Regenerate byte array cache.");
                            // One JSON document per available locale, with titles taken from that
                            // locale's Properties.
                            for(Map.Entry<Locale,Properties> ent:
                                    Taxonomy.availableLocales().entrySet()) {
                                final Locale locale=ent.getKey();
                                ByteArrayOutputStream baos=new ByteArrayOutputStream();

                                TypeAdapter<Product> ta=new ProductTreeAdapter(ent.getValue());
                                Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Product.class, ta)
                                    .create();

                                JsonWriter w=new JsonWriter(Utf8Helper.toWriter(baos));
                                gson.toJson(pt.root(), Product.class, w);
                                CACHE.put(locale,baos.toByteArray());
                            }
                            return pt;
                        }
                    },
                    Taxonomy.getLastModified());
            }

            // Without a request context, NO_LOCALE is used.
            Locale locale= (request != null)?
                Locales.of(request.getParameter("locale")):
                Locales.NO_LOCALE;

            // getSession(false) never creates a session, so anonymous users stay on the public
            // path.
            final HttpSession session = (request != null) ? request.getSession(false) : null;
            boolean isUserAuthenticated = User.isAuthenticated();
            Set<String> entitled = null;
            if(isUserAuthenticated) {
                entitled = EntitleHelper.getEntitledContentForCurrentUser();
            } 
            // Public path: no session, not authenticated, or an empty entitlement set.
            if (session == null || !isUserAuthenticated || Predef.len(entitled) == 0) {
                    
                    com.ibm.common.http.Predef.StreamOpener so = new com.ibm.common.http.Predef.StreamOpener() {
                            @Override
                            public InputStream open() throws IOException {
                                    // Serializes the snapshot directly when the cache is empty or
                                    // the tree changed after the fill. For example, cache filled
                                    // at 1000 and addProduct at 1500 makes lastModified 1500 >
                                    // 1000, so the output is rebuilt. That result is not stored in
                                    // CACHE.
                                    if ((CACHE.isEmpty()) || (CACHE_TIME < pt.lastModified()) ) {
                                        ByteArrayOutputStream baos=new ByteArrayOutputStream();

                                        Properties titles=Taxonomy.availableLocales().get(locale);
                                        TypeAdapter<Product> ta=new ProductTreeAdapter(titles);                                                                                 
                                        Gson gson = new GsonBuilder().registerTypeAdapter(Product.class, ta)
                                            .create();

                                        JsonWriter w=new JsonWriter(Utf8Helper.toWriter(baos));
                                        gson.toJson(pt.root(), Product.class, w);
                                        return new ByteArrayInputStream(baos.toByteArray());
                                    } else {                                        
                                        // A missing locale falls back to the NO_LOCALE entry, then
                                        // to an empty body.
                                        byte[] buf=Predef.or(CACHE.get(locale),CACHE.get(Locales.NO_LOCALE));
                                        buf=Predef.or(buf, new byte[0]);
                                        return new ByteArrayInputStream(buf);
                                    }

                            }
                    };
                    // Expires is ten seconds ahead, matching max-age=10; the US locale keeps day
                    // and month names in English.
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

                    httpHeaders.add("Expires",  format.format(new Date(System.currentTimeMillis()+10000)));
                    httpHeaders.add("Cache-control", PUBLIC_CACHE_PREFIX);
                    IOUtils.copy(so.open(), entityStream);
            } else {

                com.ibm.common.http.Predef.StreamOpener so = new com.ibm.common.http.Predef.StreamOpener() {

                    @Override
                    public InputStream open() throws IOException {
                        // The key includes the tree's lastModified, so any tree change yields a
                        // new key and a fresh build. Entries for older times stay in the session.
                        String key = "entitledcontent_" + locale + "_" + pt.lastModified();
                        byte[] data = (byte[]) session.getAttribute(key);
                        if (data == null) {
                                LOG.info("Producing private tree...");
                                ByteArrayOutputStream baos=new ByteArrayOutputStream();

                                Properties titles=Taxonomy.availableLocales().get(locale);
                                TypeAdapter<Product> ta=new ProductTreeAdapter(titles);
                                Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Product.class, ta)
                                    .create();

                                JsonWriter w=new JsonWriter(Utf8Helper.toWriter(baos));
                                gson.toJson(pt.root(), Product.class, w);
                                data = baos.toByteArray();
                                session.setAttribute(key, data);
                        }
                        return new ByteArrayInputStream(data); 
                    }
                    
                };
                Long lastModified = (Long) session.getAttribute("entitledcontent_time");
                if (lastModified == null) {
                        lastModified = System.currentTimeMillis();
                        session.setAttribute("entitledcontent_time", lastModified);
                }
                // A past Expires date plus private Cache-control keeps shared caches from storing
                // a per-user tree.
                httpHeaders.add("Expires", PRIVATE_EXPIRES);
                httpHeaders.add("Cache-control", PRIVATE_CACHE);
                IOUtils.copy(so.open(),entityStream);
        }
    }

    /**
     * Reads the current tree without waiting for queued updates; it is null while the tree has no
     * products.
     */
    public static Product getInstalledProductTree() {
        return PRODUCT_TREE.get().root();
    }

    public static long getLastModifiedProductTree() {
        return PRODUCT_TREE.get().lastModified();
    }

    /**
     * Changes the existing tree in place on the updater thread. It advances lastModified, so
     * public responses bypass CACHE until the next rebuild.
     */
    public static void addProduct(final Map<String,Subject> t, final String key) {

        PRODUCT_TREE.submit(
            new Function<ProductTree, ProductTree>() {
                @Override public ProductTree apply(ProductTree obj) {
                    obj.add(t, key);
                    return obj;
                }
        });
    }

    /**
     * Queued like addProduct and likewise bypasses CACHE afterwards. An unknown key only updates
     * lastModified.
     */
    public static void removeProduct(final String key) {
        PRODUCT_TREE.submit(
            new Function<ProductTree, ProductTree>() {
                @Override public ProductTree apply(ProductTree obj) {
                    obj.remove(key);
                    return obj;
                }
        });
    }
}
