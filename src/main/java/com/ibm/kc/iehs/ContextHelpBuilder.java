/*
 * Collects context-sensitive help entries for a product. For each source it reads plugin.xml,
 * follows its contexts-file and contexts-plugin entries to a localized contexts file, and streams
 * that file with StAX into ContextHelp objects keyed by plugin-prefixed id. parse walks the
 * sources and merges results through extractKeys; parseContextData does the element-by-element
 * parsing and uses normalizeHref to rewrite topic links. One shared XMLInputFactory, configured
 * once in the static block, serves every parse, and callers reach the class through the
 * getInstance singleton.
 */
package com.ibm.kc.iehs;

import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Plugins;
import com.ibm.kc.utils.ServiceLoader;
import com.ibm.kc.utils.Sources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 载入并解析特定格式的 contexts, (主要是 contexts.xml)描述文件
 *
 */
public class ContextHelpBuilder implements ContextHelpParser {
    private static final Logger LOG = LoggerFactory
            .getLogger(ContextHelpBuilder.class);

    private static final String ELEMENT_CONTEXT = "context";
    private static final String ELEMENT_DESCRIPTION = "description";
    private static final String ELEMENT_TOPIC = "topic";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_TITLE = "title";
    private static final String ATTRIBUTE_HREF = "href";
    private static final String ATTRIBUTE_LABEL = "label";

    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String PLUGINS_ROOT_SLASH = "PLUGINS_ROOT/";

    /**
     * Configured in the static block before INSTANCE is created, so every reader the parser
     * creates gets the resolver set there.
     */
    private static final XMLInputFactory inFactory;

    private static final ContextHelpBuilder INSTANCE;

    static {
        inFactory = XMLInputFactory.newInstance();

        // Only the first resolver the loader yields is installed; if none is found the error is
        // logged and parsing still proceeds with the factory's default entity handling.
        Iterator<XMLResolver> iterator = ServiceLoader
                .load(XMLResolver.class).iterator();
        if (iterator.hasNext()) {
            inFactory.setXMLResolver(iterator.next());
        } else {
            LOG.error("No valid XMLResolver is found.");
        }

        // Created last in the static block so the factory is fully configured before the singleton
        // can be obtained.
        INSTANCE = new ContextHelpBuilder();
    }

    public static ContextHelpBuilder getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String, ContextHelp> parse(final Repository repo,
                                          final String product, final Locale locale) {

        Map<String, ContextHelp> pluginContexts = new HashMap<String, ContextHelp>();
        List<ContextHelp> contexts = new ArrayList<ContextHelp>();

        // Each source has its own try block, so a missing or unreadable plugin.xml in one source
        // is skipped or logged and the loop moves on to the next source.
        for (String source : repo.sources(product)) {

            /* Look for a "plugin.xml" file */
            Sources.Source pluginXml = repo.getResource(product, source
                    + "/plugin.xml");

            if (pluginXml.exists()) {
                try {
                    // plugin.xml is read without a locale, while the contexts file below is looked
                    // up with the caller's locale.
                    Map<String, Collection<String>> meta = Plugins.PluginReader
                            .read(pluginXml, null, new Properties());

                    /* Locate and open a <file>.contexts.xml */
                    Collection<String> cf = meta.get("contexts-file");
                    Collection<String> cp = meta.get("contexts-plugin");
                    // Both keys must be present, and only the first value of each collection is
                    // used.
                    if (cf != null && cp != null) {
                        String plugin = (String) cp.toArray()[0];
                        String file = (String) cf.toArray()[0];
                        Sources.Source contextsXml = repo.getResource(product, source
                                + "/" + file, locale);

                        if (contextsXml.exists()) {
                            LOG.info(
                                    "Collect context-sensitive help from: {} referred by: {}",
                                    contextsXml, pluginXml);

                            // contexts keeps growing across sources and is copied whole into
                            // pluginContexts each time; because the map is keyed by id, an entry
                            // from a later source replaces an earlier one with the same id.
                            contexts.addAll(parseContextData(plugin, contextsXml));
                            pluginContexts = extractKeys(pluginContexts,
                                    contexts);

                        }

                    }

                } catch (Sources.SourceNotFoundException ignored) {
                } catch (IOException e) {
                    LOG.warn("Failed to parse: {}", pluginXml);
                    LOG.debug("IO Error.", e);
                }

            }
        }

        // An empty map when no source yields a contexts file.
        return pluginContexts;
    }

    /**
     * Get an map of ContextHelp.id = ContextHelp entry
     */
    private Map<String, ContextHelp> extractKeys(
            Map<String, ContextHelp> pluginContexts, List<ContextHelp> contexts) {
        // Puts each entry under its id into the given map and returns that same map, so a later
        // duplicate id overwrites the earlier entry.
        for (ContextHelp csHelp : contexts) {
            pluginContexts.put(csHelp.getId(), csHelp);
        }

        return pluginContexts;
    }

    /**
     * Starts a new ContextHelp at each context start tag, collects the topics that follow, and
     * adds the entry to the result at the matching end tag. A builder is pushed for each start tag
     * outside a description, and character events append to the top builder; the description's own
     * builder is popped at its end tag. Inside a description, other tags are written back as bare
     * tags without attributes, so <description>Click <b>Save</b> now</description> yields Click
     * <b>Save</b> now.
     */
    private List<ContextHelp> parseContextData(final String plugin,
                                               final Sources.Source contextsXml) {

        List<ContextHelp> ans = new ArrayList<ContextHelp>();
        List<ContextHelp.CSHelpTopic> helpTopics = new ArrayList<ContextHelp.CSHelpTopic>();

        // Placeholders that keep the variables non-null; a placeholder is never returned, since
        // entries are added only at a context end tag, which follows a context start tag that
        // replaces csHelp.
        ContextHelp csHelp = new ContextHelp();
        // CSHelpTopic is an inner class, so each topic is created through a ContextHelp instance.
        ContextHelp.CSHelpTopic helpTopic = csHelp.new CSHelpTopic();

        final Stack<StringBuilder> text = new Stack<StringBuilder>();
        // True between a description's start and end tags; while it is set, no builders are
        // pushed, so all nested text and tags land in the description's builder.
        boolean isDescriptionContent = false;

        try {
            InputStream contextDataIn = contextsXml.openInputStream();
            try {
                final XMLStreamReader reader = inFactory.createXMLStreamReader(
                        contextDataIn, DEFAULT_ENCODING);
                try {
                    // The current event is handled first and the reader advances at the bottom, so
                    // the first pass sees START_DOCUMENT and no event is skipped.
                    while (reader.hasNext()) {
                        if (XMLStreamConstants.START_ELEMENT == reader
                                .getEventType()) {
                            if (!isDescriptionContent) {
                                text.push(new StringBuilder());
                            }

                            String localName = reader.getLocalName();

                            if (ELEMENT_CONTEXT.equals(localName)) {
                                csHelp = new ContextHelp();
                                helpTopics = new ArrayList<ContextHelp.CSHelpTopic>();
                                // Prefixing the plugin name keeps ids apart across plugins: plugin
                                // myplugin with id save_dialog gives myplugin.save_dialog, the key
                                // parse stores the entry under.
                                csHelp.setId(plugin + "."
                                        + reader.getAttributeValue(null,
                                        ATTRIBUTE_ID));
                                csHelp.setTitle(reader.getAttributeValue(null,
                                        ATTRIBUTE_TITLE));
                            } else if (ELEMENT_TOPIC.equals(localName)) {
                                helpTopic = csHelp.new CSHelpTopic();
                                helpTopic.setHref(normalizeHref(reader
                                        .getAttributeValue(null, ATTRIBUTE_HREF)));
                                helpTopic.setLabel(reader.getAttributeValue(
                                        null, ATTRIBUTE_LABEL));
                                // Topics are collected here and attached to their context only at
                                // the context end tag.
                                helpTopics.add(helpTopic);
                            } else if (ELEMENT_DESCRIPTION.equals(localName)) {
                                isDescriptionContent = true;
                            }

                            else {
                                if (isDescriptionContent) {
                                    text.peek().append(
                                            "<" + localName + ">");
                                }
                            }
                        } else if (XMLStreamConstants.CHARACTERS == reader
                                .getEventType()) {
                            // Outside a description this text goes into a builder pushed for the
                            // enclosing element, which is never read.
                            text.peek().append(reader.getText());
                        }

                        // end element
                        else if (XMLStreamConstants.END_ELEMENT == reader
                                .getEventType()) {
                            String localName = reader.getLocalName();
                            if (ELEMENT_CONTEXT.equals(localName)) {

                                csHelp.setTopics(helpTopics);
                                ans.add(csHelp);
                            } else if (ELEMENT_DESCRIPTION.equals(localName)) {
                                // Pops the builder pushed at the description start tag, which
                                // holds the text and the re-created inner tags.
                                String value = text.pop().toString();
                                csHelp.setDescription(value);
                                isDescriptionContent = false;
                            }

                            else {
                                if (isDescriptionContent) {
                                    text.peek().append("</" + localName + ">");
                                }
                            }

                        }

                        reader.next();
                    }
                } finally {
                    // Closing the StAX reader does not close the underlying stream, which is why
                    // the stream is closed separately below.
                    reader.close();
                }
            } finally {
                IOUtils.closeQuietly(contextDataIn);
            }
        } catch (XMLStreamException e) {
            // On a parse error, the entries whose context end tag was already reached are still
            // returned.
            LOG.warn("XML parse error.{}, {}", contextsXml.getKey(), e);
        } catch (Sources.SourceNotFoundException ignored) {
        } catch (IOException e) {
            LOG.warn("Failed to parse: {}", contextsXml.getKey());
            LOG.debug("IO Error.", e);
        }

        return ans;

    }

    /**
     * Turns plugin-relative links into paths that start with a slash: PLUGINS_ROOT/myplugin/a.html
     * keeps its slash and becomes /myplugin/a.html, ../myplugin/a.html also becomes
     * /myplugin/a.html, and any other value, including null, comes back unchanged.
     */
    private String normalizeHref(String href) {
        if (href == null) {
            return null;
        }

        if (href.startsWith(PLUGINS_ROOT_SLASH)) {
            return href.substring(PLUGINS_ROOT_SLASH.length() - 1);
        } else if (href.startsWith("../")) {
            return href.substring(2);
        }
        return href;
    }

}
