/*
 * Parses an Eclipse-style help toc XML file into a tree of Toc nodes, using a streaming StAX
 * reader. The source key is split into a product name and a fragment path, and the fragment's
 * directory becomes the prefix for topic hrefs. Two parallel stacks drive the walk: current holds
 * the open Toc nodes, and each new node is appended to the one on top; order holds each open
 * child's position within its parent, and obtainTocId builds topic ids from it. toc elements that
 * have link_to register anchor targets on the repository, and link and anchor elements become
 * placeholder nodes whose ids name the linked file or the anchor.
 */
package com.ibm.kc.toc;

import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Locale;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Type("xml")
public final class HTMLTocBuilder implements TocParser {

    private static final Logger LOG = LoggerFactory.getLogger(HTMLTocBuilder.class);

    private static final String DEFAULT_ENCODING = "UTF-8";
    
    /**
     * One factory is shared by all instances; external entity support is turned off once, when the
     * class loads.
     */
    private static final XMLInputFactory inFactory = XMLInputFactory.newInstance();
    static {
        inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * Marker in link toc values that stands for the root that holds all plugins.
     */
    public static final String PLUGINS_ROOT = "PLUGINS_ROOT";
    
    @Override
    public Toc parse(Repository repo, Sources.Source t) {
        LOG.debug("Parsing plugin TOC: {}", t.getKey());

        // E.g. key "prod/plugA/toc.xml" splits into "prod" and "plugA/toc.xml"; a key with no '/'
        // or ':' names no fragment and yields null.
        final String[] parts = t.getKey().split("[/:]", 2);
        if (parts.length < 2) {
            return null;
        }

        final String sourceName = parts[0];
        final String fragmentName = parts[1];
        // Holds the open nodes, innermost on top. A toc element is never popped by an end tag,
        // because only topic, link and anchor end tags pop.
        Stack<Toc> current = new Stack<Toc>();
        // Holds one index for each open topic, link or anchor, in step with the nodes above the
        // toc node in current.
        final Stack<Integer> order = new Stack<Integer>();

        // Id of the root toc, computed before any child is ordered.
        final String rootId = obtainTocId(sourceName, fragmentName, order);
        
        // Find prefix.
        int pos = fragmentName.indexOf('!');
        // A '!' marks a path inside an archive and takes precedence over '/'. E.g. "plugA/toc.xml"
        // gives prefix "prod/plugA/", and a fragment with neither character gives just "prod/".
        if (pos < 0) {
            pos = fragmentName.indexOf('/');
        }
        String prefix = sourceName + "/";
        if (pos >= 0) {
            prefix = prefix + fragmentName.substring(0, pos + 1);
        }

        Toc root = null;
        try {
            final InputStream in = t.openInputStream();
            try {
                XMLStreamReader reader = inFactory.createXMLStreamReader(in, DEFAULT_ENCODING);
                try {
                    while (reader.hasNext()) {
                        // Only start and end events are handled; text and other events fall
                        // through to reader.next().
                        if (XMLEvent.START_ELEMENT == reader.getEventType()) {
                            if ("toc".equals(reader.getLocalName())) {
                                String href = reader.getAttributeValue(null, "topic");
                                // A blank topic attribute leaves the node without an href.
                                // Otherwise, e.g., topic "html/a.html" under prefix "prod/plugA/"
                                // gives "prod/plugA/html/a.html".
                                href = Strings.isBlank(href) ? null
                                        : FilenameUtils.normalize(prefix + href, true);
                                final String title = reader.getAttributeValue(null, "label");

                                // Create Toc
                                final Toc toc = Toc.create(href, rootId, title, new ArrayList<Toc>());
                                // Every toc element, nested ones included, gets the root id built
                                // from an empty order, e.g. "prod/plugA/toc.xml"; the XML id
                                // attribute is kept separately as helpId.
                                toc.helpId = reader.getAttributeValue(null, "id");
                                push(sourceName, current, toc);

                                // Register the anchor this toc links to
                                String linkTo = reader.getAttributeValue(null, "link_to");
                                // link_to is resolved against the fragment's directory with the
                                // locale part removed, and the guessed locale is then applied to
                                // the file part through Locales.prefix.
                                if (linkTo != null) {
                                    Locale locale = Locales.guess(fragmentName);
                                    String deLocFragmentName = Locales.deLocaled(fragmentName);
                                    // Expand it.
                                    linkTo = FilenameUtils.normalize(deLocFragmentName + "/../" + linkTo, true);
                                    // E.g. fragment "plugB/toc.xml" with link_to
                                    // "../plugA/toc.xml#a" normalizes to "plugA/toc.xml#a". That
                                    // splits into "plugA" and "toc.xml#a" and becomes
                                    // "prod/plugA/" plus the localized "toc.xml#a"; a value with
                                    // no '/' gets the locale applied to the whole string.
                                    String[] linkToParts = linkTo.split("/", 2);
                                    if (linkToParts.length == 1) {
                                        linkTo = sourceName + "/" + Locales.prefix(locale, linkTo);
                                    } else {
                                        linkTo = sourceName + "/" + linkToParts[0] + "/"
                                                + Locales.prefix(locale, linkToParts[1]);
                                    }
                                    LOG.info("Found anchor toc: {} -> {}", rootId, linkTo);
                                    // Records the pair of this toc's root id and the resolved
                                    // anchor with the repository; PluginsTocBuilder later queries
                                    // targets by anchor id.
                                    repo.addAnchorTarget(rootId, linkTo);
                                }
                            } else if ("topic".equals(reader.getLocalName())) {
                                // The index is the parent's child count before this node is added,
                                // so a first child gets 0. E.g. the second topic inside the first
                                // top topic gets order [0, 1] and id "prod/plugA/toc.xml/0-1". If
                                // a topic comes before any toc element, current is empty and
                                // EmptyStackException ends the parse.
                                order.push(current.peek().items.size());
                                final String id = obtainTocId(sourceName, fragmentName, order);

                                String href = reader.getAttributeValue(null, "href");
                                href = Strings.isBlank(href) ? null
                                        : FilenameUtils.normalize(prefix + href, true);
                                final String title = reader.getAttributeValue(null, "label");
                                final Toc toc = Toc.create(href, id, title, new ArrayList<Toc>());
                                push(sourceName, current, toc);
                            } else if ("link".equals(reader.getLocalName())) {
                                // A link node has no href or title; its id is the path of the
                                // linked toc file and stands for that file's content.
                                order.push(current.peek().items.size());
                                // Replace Plugins_ROOT with sourceName
                                String tocValue = reader.getAttributeValue(null, "toc");
                                String linkId = "";
                                // Try to separate between different form of
                                // Plugin_ROOT values.
                                int i = tocValue.indexOf(PLUGINS_ROOT);
                                // E.g. "PLUGINS_ROOT/plugB/toc.xml" becomes "prod/plugB/toc.xml",
                                // while a plain "sub/toc.xml" is resolved under the prefix, giving
                                // "prod/plugA/sub/toc.xml".
                                if (i >= 0) {
                                    linkId = FilenameUtils.normalize(
                                            sourceName + tocValue.substring(i + PLUGINS_ROOT.length()), true);
                                } else {
                                    linkId = FilenameUtils.normalize(prefix + tocValue, true);
                                }
                                final Toc toc = Toc.create(null, linkId, null, new ArrayList<Toc>());
                                
                                push(sourceName, current, toc);
                            } else if ("anchor".equals(reader.getLocalName())) {
                                
                                order.push(current.peek().items.size());
                                // Anchor ids join the source, the fragment and the anchor's id
                                // attribute with '#', e.g. "prod/plugA/toc.xml#extra";
                                // PluginsTocBuilder recognizes anchors by that '#'.
                                final String anchorId =sourceName+"/"+fragmentName+"#"+reader.getAttributeValue(null, "id");
                                final Toc toc = Toc.create(null, anchorId, null, new ArrayList<Toc>());
                                push(sourceName, current, toc);
                                
                            }
                        } else if (XMLEvent.END_ELEMENT == reader.getEventType() && ("topic".equals(reader.getLocalName())
                                                                                     || "link".equals(reader.getLocalName()) || "anchor".equals(reader.getLocalName()))) {
                            // Popping both stacks together keeps order in step with the open
                            // nodes.
                            order.pop();
                            current.pop();
                        }
                        reader.next();
                    }
                    // The node left on top of current becomes the result; an empty stack here
                    // throws EmptyStackException, which is logged as invalid XML.
                    root = current.pop();
                } finally {
                    reader.close();
                }
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (final XMLStreamException e) {
            LOG.warn("XML parse error: {}", t.getKey(), e);
        } catch (final Sources.SourceNotFoundException e) {
            LOG.debug("Missing resource: {}", t.getKey());
        } catch (final EmptyStackException e) {
            LOG.warn("Invalid XML: {}", t.getKey());
        } catch (Exception e) {
            LOG.error("Other error.", e);
        }
        // When parsing stopped early, the bottom of the stack (the first node pushed) is returned
        // as a partial tree. If nothing was pushed, the result is null.
        if (root == null && !current.isEmpty()) {
            root = current.get(0);
        }
        return root;
    }

    /**
     * Tags each node with the source name as both scope and product, attaches it to the open
     * parent if there is one, and then makes it the new open node.
     */
    private void push(String sourceName, Stack<Toc> current, final Toc toc) {
        toc.getAttributes().put("scope", sourceName);
        toc.getAttributes().put("product", sourceName);
        if (!current.isEmpty()) {
            current.peek().items.add(toc);
        }
        current.push(toc);
    }

    /**
     * E.g. source "prod", fragment "plugA/toc.xml" and order [2, 0, 1] give
     * "prod/plugA/toc.xml/2-0-1", and an empty order gives "prod/plugA/toc.xml". The first index
     * is joined with '/' and later ones with '-', from the bottom of the stack up. If normalize
     * returns null, such as for '..' above the root, the raw string is returned.
     */
    static String obtainTocId(final String sourceName, final String fragmentName,
            final Collection<Integer> order) {
        StringBuilder sb = new StringBuilder();
        sb.append(sourceName).append('/').append(fragmentName);
        int index = 0;
        for (Integer i : order) {
            if (index > 0) {
                sb.append('-').append(i);
            } else {
                sb.append('/').append(i);
            }
            index++;
        }
        final String ans = sb.toString();
        final String normalized = FilenameUtils.normalize(ans, true);
        return normalized != null ? normalized : ans;
    }

    /**
     * Resolves the fragment through the repository without a locale and parses it.
     */
    public Toc parse(Repository repo, String product, String fragment) {
        return parse(repo, repo.getResource(product, fragment));
    }
    
}
