/*
 * Finds the title of a DITA map by streaming the map through a filtered StAX reader. The filter is
 * built from a predicate over each element's class and toc attributes. The scan then looks at the
 * start elements the filtered reader yields. A map element's non-empty title attribute wins;
 * otherwise the text of a following topic title element is used. Any other element ends the scan,
 * and errors or a missing source give null.
 */
package com.ibm.kc.toc;

import com.ibm.common.core.Predicate;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.ServiceLoader;
import com.ibm.kc.utils.Sources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MapTitleScanner {

    private static final Logger LOG = LoggerFactory.getLogger(MapTitleScanner.class);

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * One factory is shared by all scans. Its XML resolver is the first XMLResolver that
     * ServiceLoader yields when the class loads; if there is none, an error is logged and the
     * factory keeps its default resolution.
     */
    private static final XMLInputFactory inFactory = XMLInputFactory.newInstance();
    static {
        Iterator<XMLResolver> iterator = ServiceLoader.load(XMLResolver.class).iterator();
        if (iterator.hasNext()) {
            inFactory.setXMLResolver(iterator.next());
        } else {
            LOG.error("No valid XMLResolver is found.");
        }
    }

    public String scan(Sources.Source t) {
        try {
            final InputStream in = t.openInputStream();
            try {
                XMLStreamReader reader = inFactory.createXMLStreamReader(in, DEFAULT_ENCODING);
                reader = inFactory.createFilteredReader(reader, ElementFilter.create(new Predicate<XMLStreamReader>() {
                    @Override
                    public boolean fit(XMLStreamReader reader) {
                        // Both attribute values are trimmed before the tests, so leading or
                        // trailing spaces do not change the result.
                        String clazz = reader.getAttributeValue(null, "class");
                        if (clazz != null) {
                            clazz = clazz.trim();
                        }
                        String toc = reader.getAttributeValue(null, "toc");
                        if (toc != null) {
                            toc = toc.trim();
                        }

                        // Matches relationship tables, and elements marked toc="no" unless their
                        // class holds classify-d. Because && binds tighter than ||, the classify
                        // test applies only to the toc test.
                        return clazz != null && clazz.contains(" map/reltable")
                                || "no".equals(toc) && (clazz == null || !clazz.contains(" classify-d/"));
                    }
                }));
                try {
                    while (reader.hasNext()) {
                        if (XMLEvent.START_ELEMENT == reader.getEventType()) {
                            final String clazz = reader.getAttributeValue(null, "class");
                            // DITA class values start with "- " followed by the base type, e.g. "-
                            // map/map" for a map and "- topic/title" for a title.
                            if (!clazz.startsWith("- map/map")) {
                                if (clazz.startsWith("- topic/title")) {
                                    return reader.getElementText();
                                }
                                // The first element that is neither a map nor a title ends the
                                // search with no title.
                                break;
                            }
                            // A map whose title attribute is absent or empty keeps scanning, so a
                            // title element after it can still supply the text.
                            final String mapTitle = reader.getAttributeValue(null, "title");
                            if (mapTitle != null && mapTitle.length() > 0) {
                                return mapTitle;
                            }
                        }
                        reader.next();
                    }
                } finally {
                    reader.close();
                }
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (final XMLStreamException e) {
            LOG.warn("XML parse error.", e);
        } catch (final Sources.SourceNotFoundException e) {
            LOG.warn("Missing resource: {}", t.getKey());
        } catch (final IOException e) {
            LOG.error("IO error.", e);
        }
        // Reached after any caught error and when no title was found.
        return null;
    }
    
    /**
     * Resolves the path in the product without a locale and scans it.
     */
    public String scan(Repository repo, String product, String path) {
        return scan(repo.getResource(product, path));
    }
    
}
