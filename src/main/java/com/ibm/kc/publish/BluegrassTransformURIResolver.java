/*
 * Resolves the references an XSLT transformation meets, such as document() or include targets, to
 * JAXP Sources. resolve first normalizes the href and then dispatches it. Empty hrefs and local
 * relative references go back to default resolution, jar: URLs are opened directly, and URLs
 * containing "://" go to retrieveExternal, which serves XHTML DTDs through an EntityResolver and
 * stubs out everything else. Other hrefs are treated as content ids of the form prefix:path,
 * resolved against an id-form base and loaded through the injected xmlLoader. Ids that fail to
 * load are recorded in a shared set and answered with a placeholder map, topic or empty document,
 * so the transform keeps going.
 */
package com.ibm.kc.publish;

import com.ibm.common.core.Function;
import com.ibm.common.core.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

final class BluegrassTransformURIResolver implements URIResolver {
    private static final Logger logger_ = LoggerFactory.getLogger(BluegrassTransformURIResolver.class);
    private static final String XHTMLDTD = "http://www.w3.org/TR/xhtml1/DTD/";
    /**
     * The working directory as a file URL, computed once. A base equal to it marks a relative
     * reference as local. A MalformedURLException aborts class initialization through an
     * IllegalStateException.
     */
    private static final String BASE_URL;
    static {
        try {
            BASE_URL = new File(".").toURI().toURL().toExternalForm();
        } catch (MalformedURLException e) {
            logger_.error("Unable to convert current directory to URL.", e);
            throw new IllegalStateException(e);
        }
    }
    
    private final EntityResolver ettResolver;
    private final Function<String, Source> xmlLoader;
    /**
     * Paths whose load already failed, consulted so that a failed path is not loaded again. It is
     * synchronized because one resolver can be set on many transformers.
     */
    private final Collection<String> failures;
    
    private BluegrassTransformURIResolver(EntityResolver ettResolver, Function<String, Source> xmlLoader) {
        this.ettResolver = ettResolver;
        this.xmlLoader = xmlLoader;
        failures = Collections.synchronizedSet(new HashSet<String>());
    }
    
    public static URIResolver create(EntityResolver ettResolver, Function<String, Source> xmlLoader) {
        return new BluegrassTransformURIResolver(ettResolver, xmlLoader);
    }
    
    /**
     * Uses DTDEntityResolver.INSTANCE for the XHTML DTD requests handled in retrieveExternal.
     */
    public static URIResolver create(Function<String, Source> xmlLoader) {
        return create(DTDEntityResolver.INSTANCE, xmlLoader);
    }
    
    /**
     * A header-only text, used as the placeholder for a missing resource that is neither a map nor
     * a topic.
     */
    private static final String EMPTYXML = XMLBuilder.create().header().toString();

    @Override
    public Source resolve(String hrefOrig, String base) throws TransformerException {
        // Normalize the href: %20 becomes a space, outer spaces are trimmed and " .." loses its
        // space. fixDupHref then collapses a doubled content id, e.g. "cs:a/cs:b.dita" becomes
        // "cs:b.dita".
        String href = Strings.removeHead(HrefHelper.fixDupHref(hrefOrig.replace("%20", " ")
                .trim().replace(" ..", "..")), "file://");
        
        logger_.debug("Resolving href={} and base={}...", href, base);
        // An empty href, like the local relative one below, returns null so the transformer falls
        // back to its own resolution.
        if (href.length() == 0) {
            return null;
        } else if (href.startsWith("jar:")) {
            return new StreamSource(href);
        } else if (href.contains("://")) {
            return retrieveExternal(href);
        } else {
            if (base != null && href.indexOf(':') < 0
                    && (base.startsWith("jar:") || BASE_URL.equals(base) || base.startsWith("file:"))) {
                // Local relative references are left to the default resolution.
                return null;
            }
            
            // An id has the form prefix:path, with a colon after the first character and no "://".
            boolean baseIsID = base != null && base.indexOf(':') > 0 && base.indexOf("://") < 0;
            boolean hrefIsID = href.indexOf(':') > 0 && href.indexOf("://") < 0;
            
            String path;
            // Resolve links and support intra-document references.
            if (hrefIsID) {
                path = href;
            } else {
                // Resolve href against the base id's directory. For example, base "cs1:dir/a.dita"
                // with href "../b.dita" gives "dir/../b.dita", which normalizes to "b.dita" and
                // then becomes "cs1:b.dita".
                if (baseIsID) {
                    int pos = base.indexOf(':');
                    int stop = base.lastIndexOf('/');
                    
                    // For example, base "cs1:a.dita" has no slash, so lastIndexOf gives -1, which
                    // is not after the colon.
                    if (stop <= pos) {
                        // The "base" does not refer to a file, only an id.
                        path = href;
                    } else {
                        // A base ending in a slash, such as "cs1:dir/", is itself the directory.
                        if (stop < base.length() - 1) {
                            path = new File(base.substring(pos + 1, stop), href).getPath();
                        } else {
                            path = new File(base.substring(pos + 1), href).getPath();
                        }
                        // normalize returns null when ".." climbs above the root, e.g.
                        // "../../x.dita" against "cs1:dir/". A null path then skips loading.
                        path = FilenameUtils.normalize(path);
                        if (path != null) {
                            // Backslashes that File produces on Windows are turned back into
                            // slashes before the prefix is restored.
                            path = path.replace('\\', '/');
                            path = base.substring(0, pos) + ":" + path;
                        }
                    }
                } else {
                    path = href;
                }
            }
            
            // A loader that returns null also counts as a failure, and both cases fall through to
            // the placeholder.
            if (path != null && !failures.contains(path)) {
                Source xml = xmlLoader.apply(path);
                if (xml != null) {
                    // The resolved id becomes the system id, so references inside this document
                    // arrive with it as base and take the id branch above.
                    xml.setSystemId(path);
                    return xml;
                }
            }
            logger_.warn("Unable to resolve resource '{}'", href);
            failures.add(path);
            // Return a minimal placeholder document instead of failing the publish.
            String id = FilenameUtils.getBaseName(href);
            // The placeholder is chosen by extension: a .ditamap gets an empty map and a .dita
            // gets a topic. Both use the base name as id, e.g. "x" for "dir/x.dita".
            String content = href.endsWith(".ditamap")
                    ? mockMap(id)
                    : href.endsWith(".dita")
                    ? mockTopic(id)
                    : EMPTYXML;
            return new StreamSource(new ByteArrayInputStream(content.getBytes()), href);
        }
    }
    
    /**
     * Minimal DITA topic whose body holds one paragraph naming the missing id.
     */
    private String mockTopic(String id) {
        return XMLBuilder.create().header()
            .tagStart("topic",
                "xmlns:ditaarch",   "http://dita.oasis-open.org/architecture/2005/",
                "id", id,
                "xml:lang",         "en-us", 
                "ditaarch:DITAArchVersion", "1.2", 
                "domains",          "(topic ui-d) (topic hi-d) (topic pr-d) (topic sw-d)                          (topic ut-d) (topic indexing-d) (topic ibmut-d)",
                "class",            "- topic/topic ")
            .tagStart("body")
                .tag("p", "Missing topic " + id)
            .tagEnd()
            .tagEnd().toString();
    }
    
    /**
     * Empty DITA map whose id and title name the missing map.
     */
    private String mockMap(String id) {
        return XMLBuilder.create().header()
            .tagStart("map", 
                "xmlns:ditaarch",   "http://dita.oasis-open.org/architecture/2005/",
                "class",            "- map/map ",
                "ditaarch:DITAArchVersion", "1.2", 
                "domains",          "(map mapgroup-d) (topic indexing-d)                           (map ibmmu-d) (map ibmmd-d) (map citeref-d)",
                "id",               id,
                "title",            "Missing map " + id)
            .tagEnd().toString();
    }
    
    private Source retrieveExternal(String href) throws TransformerException {
        // Only XHTML DTD URLs are fetched, through the entity resolver with href passed as both
        // public and system id. Every failure is logged and rethrown as a TransformerException.
        if (href.startsWith(BluegrassTransformURIResolver.XHTMLDTD)) {
            try {
                Source result = new StreamSource(
                        ettResolver.resolveEntity(href, href).getByteStream());
                result.setSystemId(href);
                return result;
            } catch (SAXException e) {
                logger_.warn("Error resolving resource: " + href, e);
                throw new TransformerException(e);
            } catch (FileNotFoundException e) {
                logger_.warn("Resource not found: {}", href);
                throw new TransformerException(e);
            } catch (IOException e) {
                logger_.warn("Failed to retrieve resource: " + href, e);
                throw new TransformerException(e);
            }
        }
        // Silently ignore all other requests for external resources.
        return new StreamSource(new ByteArrayInputStream("<doc/>".getBytes()), href);
    }
}
