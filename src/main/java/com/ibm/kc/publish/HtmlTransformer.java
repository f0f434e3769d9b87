/*
 * Publishes one DITA topic as HTML through an XSLT stylesheet chosen once at class load. The
 * constructor adapts a key-based source loader into a BluegrassTransformURIResolver, so ids that
 * the stylesheet or topic refer to are loaded through that loader. transform parses the topic with
 * a namespace-aware, non-validating SAX reader that uses the DTD entity resolver. It then gets a
 * fresh transformer from XsltCache, sets parameters from configuration and then from the caller,
 * and writes the HTML to the given stream.
 */
package com.ibm.kc.publish;

import com.ibm.common.core.Function;
import com.ibm.common.core.Preconditions;
import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.utils.Sources;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.event.MessageWarner;
import net.sf.saxon.trans.XPathException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class HtmlTransformer {
    private static final Logger LOG =
            LoggerFactory.getLogger(HtmlTransformer.class);

    private static final URL xsltUrl;
    static {
        URL url;
        try {
            String res = "plugins/AuthoringTools/xsl/kcdit2htm.xsl";
            // findResource only probes whether the preferred stylesheet exists. Its IOException
            // switches to the fallback stylesheet.
            DITAResources.findResource(res);
            url = DITAResources.loadResource(res);
        } catch (IOException ignored) {
            String res = "plugins/AuthoringTools/xsl/idit2htm.xsl";
            url = DITAResources.loadResource(res);
        }
        xsltUrl = url;
    }

    private final URIResolver uriResolver;

    public HtmlTransformer(final Function<String, Sources.Source> sourceLoader) {
        uriResolver =
                BluegrassTransformURIResolver.create(
                        DTDEntityResolver.INSTANCE,
                        new Function<String, Source>() {
                            @Override
                            public Source apply(String path) {
                                // Missing sources and read errors are logged and yield null, which
                                // the resolver answers with a placeholder document.
                                Sources.Source t = sourceLoader.apply(path);
                                try {
                                    return new StreamSource(t.openInputStream(), path);
                                } catch (Sources.SourceNotFoundException e) {
                                    LOG.warn("Source not found: {}", path);
                                } catch (IOException e) {
                                    LOG.warn("IO error.", e);
                                }
                                return null;
                            }
                        });
    }

    /**
     * Transform a DITA topic into HTML.
     *
     * @param input
     *        The source of the topic to publish. Its key needs to be
     *        a fully qualified unique identifier for the content.
     * @param outStream
     *        The result stream where the HTML content should be written.
     * @param props
     *        Additional stylesheet parameters.
     * @throws TransformerException
     * @throws IOException
     */
    public void transform(Sources.Source input, OutputStream outStream, Map<String, String> props)
            throws TransformerException, IOException {
        String id = input.getKey();
        // Keys look like "cs1:welcome.dita". Any other key fails this check, which is given the
        // key.
        Preconditions.checkArgument(id.endsWith(".dita") || id.contains(".dita,"), id);
        
        String key = input.getKey();
        // Split on colons and slashes: "cs1:welcome.dita" gives "cs1" and "welcome.dita", but
        // "cs1:dir/a.dita" gives "dir" as path. A key with neither separator has no parts[1] and
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = key.split("[:/]");

        String csName = parts[0];
        String path = parts[1];

        InputSource is = new InputSource(input.openInputStream());

        XMLReader reader = getDefaultReader();
        reader.setEntityResolver(DTDEntityResolver.INSTANCE);

        SAXSource source = new SAXSource(reader, is);
        // The system id, e.g. "/cs1/welcome.dita", is the base the resolver receives for
        // references found in the topic.
        source.setSystemId("/" + csName + "/" + path);

        // No factory is passed, so XsltCache compiles the stylesheet with its default factory, and
        // each call gets a new transformer.
        Transformer transformer = XsltCache.getTransformer(xsltUrl, uriResolver, null);
        transformer.setParameter(DITAParameters.GENERATE_TASK_LABELS, "YES");
        transformer.setParameter(DITAParameters.FILEREF, "");
        // On Saxon, xsl:message output goes to a MessageWarner whose writer is made only when a
        // streamResult has been set.
        if (transformer instanceof Controller) {
            ((Controller) transformer).setMessageEmitter(new MessageWarner() {
                @Override
                protected void makeWriter() throws XPathException {
                    if (streamResult != null) {
                        super.makeWriter();
                    }
                }
            });
        }

        // When landing.page.css is non-empty, the landing page (default "welcome.dita") gets that
        // CSS with an empty CSSPATH. Other pages take CSSPATH from the context root plus the
        // configured path, e.g. "/kc" and "/css/" give "/kc/css/".
        String landingPage = KCConfig.get("landing.page", "welcome.dita");
        String specificCss = KCConfig.get("landing.page.css");

        String contextroot = KCConfig.get(KCProperties.CONTEXT_ROOT);

        // Landing page with its own CSS.
        if (Strings.length(specificCss) > 0 && landingPage.equals(path)) {
            transformer.setParameter(DITAParameters.CSSPATH, "");
            transformer.setParameter(DITAParameters.CSS, specificCss);
        } else {
            String csspath = KCConfig.get(KCProperties.IBMDITA_CSSPATH);
            transformer.setParameter(DITAParameters.CSSPATH, contextroot + csspath);
        }

        // The image path is derived the same way, e.g. "/kc/images/".
        transformer.setParameter(DITAParameters.COMMONIMAGEPATH, contextroot + "/images/");

        // Caller properties are set last, so they replace any parameter of the same name set
        // above.
        for (Map.Entry<String, String> entry : props.entrySet()) {
            transformer.setParameter(entry.getKey(), entry.getValue());
        }

        transformer.transform(source, new StreamResult(outStream));
    }

    /**
     * Builds a new parser for each call from the shared factory. Its checked exceptions become
     * IllegalStateException.
     */
    private XMLReader getDefaultReader() {
        try {
            return factory.newSAXParser().getXMLReader();
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Configured once at class load as namespace-aware and non-validating.
     */
    private static final SAXParserFactory factory = SAXParserFactory.newInstance();
    static {
        factory.setNamespaceAware(true);
        factory.setValidating(false);
    }
}
