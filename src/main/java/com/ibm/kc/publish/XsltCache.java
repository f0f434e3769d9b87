/*
 * Hands out Transformers for XSLT stylesheets. Each stylesheet URL is compiled into Templates
 * through a shared cache, and every call builds a new Transformer from them. A null URL gives an
 * identity transformer from the given or default factory. The default factory's error listener
 * only logs and rethrows nothing, for warnings, errors and fatal errors alike.
 */
package com.ibm.kc.publish;

import com.ibm.common.core.Provider;
import com.ibm.kc.utils.Caches;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class XsltCache {
    private static final Logger LOG = LoggerFactory.getLogger(XsltCache.class);
    private static final Caches.Cache CACHE = Caches.CacheFactory.get(XsltCache.class);
    private static final TransformerFactory DEFAULT_FACTORY = SAXTransformerFactory.newInstance();
    static {
        DEFAULT_FACTORY.setErrorListener(new ErrorListener() {
            @Override
            public void warning(TransformerException exception) throws TransformerException {
                LOG.warn(exception.getMessage(), exception);
            }
            
            @Override
            public void error(TransformerException exception) throws TransformerException {
                LOG.error(exception.getMessage(), exception);
            }
            
            @Override
            public void fatalError(TransformerException exception) throws TransformerException {
                error(exception);
            }
        });
    }
    
    public static Transformer getTransformer(
            final URL xsltUri, 
            URIResolver resolver,
            final TransformerFactory factory) {
        try {
            Transformer ans;
            if (xsltUri == null) {
                ans = factory == null ? DEFAULT_FACTORY.newTransformer() : factory.newTransformer();
            } else {
                final String key = xsltUri.toExternalForm();
                // The key is only the URL's external form; the factory is not part of it. The
                // provider compiles the stylesheet when the cache asks for it.
                Templates tmpl = CACHE.get(key, new Provider<Templates>() {
                    @Override
                    public Templates get() {
                        LOG.info("Loading XSLT {}...", key);
                        long now = System.currentTimeMillis();
                        TransformerFactory fac = factory == null ? DEFAULT_FACTORY : factory;
                        try (InputStream in = xsltUri.openStream()) {
                            Source src = new StreamSource(in, key);
                            // Turns off Saxon's version warning. Under the JAXP contract, a
                            // factory that does not recognize this attribute throws
                            // IllegalArgumentException.
                            fac.setAttribute("http://saxon.sf.net/feature/version-warning", false);
                            return fac.newTemplates(src);
                        } catch (TransformerConfigurationException e) {
                            // Compile and read errors surface as IllegalStateException, and the
                            // read error carries the URL in its message.
                            throw new IllegalStateException(e);
                        } catch (IOException e) {
                            throw new IllegalStateException("Failed to read XSLT: " + xsltUri);
                        } finally {
                            // Logged in finally, so the time is recorded even when compilation
                            // fails.
                            LOG.debug("...in {} ms.", System.currentTimeMillis() - now);
                        }
                    }
                });
                ans = tmpl.newTransformer();
            }
            
            // The resolver is set on each new transformer, not on the cached Templates, so each
            // caller can pass its own. A null resolver leaves the transformer's default.
            if (resolver != null) {
                ans.setURIResolver(resolver);
            }
            return ans;
        } catch (TransformerConfigurationException e) {
            // Configuration errors from newTransformer are wrapped in IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
