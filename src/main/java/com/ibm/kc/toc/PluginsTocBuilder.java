/*
 * Assembles a product's whole table of contents from its plugins' toc files. A primary plugin's
 * plugin_customization.ini may point to a helpData.xml, whose tocOrder list fixes the order of the
 * first tocs. Every plugin's plugin.xml adds further primary tocs, which follow, sorted by title.
 * HTMLTocBuilder parses each toc file. cleanup then drops duplicate ids, tocs whose ids the
 * TocVisitor walk marks as used, and tocs with no page at all. The result is one synthetic root
 * named after the product.
 */
package com.ibm.kc.toc;

import com.ibm.common.Predef;
import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Closure;
import com.ibm.common.core.Predicate;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Plugins;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.WordCounter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@Type("ehstoc")
public final class PluginsTocBuilder implements TocParser {

    private static final Logger LOG = LoggerFactory.getLogger(PluginsTocBuilder.class);

    /**
     * A shared DOM parser with external entities, XInclude and entity expansion turned off; a
     * configuration failure aborts class loading with IllegalStateException.
     */
    private static final DocumentBuilder SIMPLE_DOM_BUILDER;
    static {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            SIMPLE_DOM_BUILDER = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public Toc parse(Repository repo, Sources.Source t) {
        LOG.debug("Parsing plugins: {}", t.getKey());

        // E.g. key "prod/ehstoc" gives product "prod"; the rest of the key is used only to guess
        // the locale.
        final String[] parts = t.getKey().split("[/:]", 2);
        if (parts.length < 2) {
            return null;
        }

        final String product = parts[0];
        final Locale locale = Locales.guess(parts[1]);

        // Holds toc paths in helpData order, without duplicates.
        final Set<String> tocOrder = new LinkedHashSet<>();
        final Set<String> pTocs = new HashSet<>();
        // Read primary plugin
        final String primaryPlugin = repo.get(product + ":experiment.plugin.primary");
        for (final String source : repo.sources(product)) {
            if ((tocOrder.isEmpty() && primaryPlugin == null) || source.equals(primaryPlugin)) {
                final Sources.Source pluginCustomization = repo.getResource(product, source + "/plugin_customization.ini",
                                                                    locale);
                final Properties props = loadPluginCustomization(pluginCustomization);
                // The Eclipse help preference key that names the help data file.
                String helpDataKey = props.getProperty("org.eclipse.help/HELP_DATA");
                if (helpDataKey != null) {
                    LOG.info("Primary plugin: {}", source);
                    helpDataKey = helpDataKey.trim();
                    // E.g. "PLUGINS_ROOT/plugB/helpData.xml" becomes "plugB/helpData.xml", while
                    // "helpData.xml" in source "plugA" is taken as "plugA/helpData.xml".
                    int i = helpDataKey.indexOf("PLUGINS_ROOT/");
                    String helpDataKeyPath = null;
                    if (i >= 0) {
                        helpDataKey = helpDataKey.substring(i + "PLUGINS_ROOT/".length());
                        helpDataKeyPath = helpDataKey;
                    } else {
                        // relative
                        helpDataKeyPath = source + "/" + helpDataKey;
                    }

                    final Sources.Source helpData = repo.getResource(product, helpDataKeyPath, locale);
                    tocOrder.addAll(parseHelpData(source, helpData));
                }
            }
            // Every source adds its primary tocs, whether or not it was the source read for help
            // data.
            LOG.debug("Collect primary TOCs from: {}", source);
            final Sources.Source pluginXml = repo.getResource(product, source + "/plugin.xml", locale);
            pTocs.addAll(getPrimaryTocs(source, pluginXml));
        }

        // Tocs already placed by helpData keep that order and are not repeated among the others.
        pTocs.removeAll(tocOrder);
        final HTMLTocBuilder htb = new HTMLTocBuilder();
        List<Toc> tocs = new ArrayList<Toc>();
        for (String path : tocOrder) {
            final Sources.Source fragment = repo.getResource(product, path, locale);
            // Each path is parsed as a locale-aware resource; HTMLTocBuilder may give null or a
            // partial tree for a bad file.
            Collections3.conj(tocs, htb.parse(repo, fragment));
        }

        List<Toc> others = new ArrayList<Toc>();
        for (String path : pTocs) {
            final Sources.Source fragment = repo.getResource(product, path, locale);
            Collections3.conj(others, htb.parse(repo, fragment));
        }
        // Sort the remaining TOCs by title, untitled ones first.
        Collections.sort(others, new Comparator<Toc>() {
            @Override
            public int compare(Toc o1, Toc o2) {
                // A null toc counts as untitled, and two untitled tocs compare equal. Titles
                // compare case-insensitively, so "alpha" sorts before "Beta".
                if (o1 == null || o1.title == null) {
                    return o2 == null || o2.title == null ? 0 : -1;
                }

                if (o2 == null || o2.title == null) {
                    return 1;
                }

                return o1.title.compareToIgnoreCase(o2.title);
            }

        });
        tocs.addAll(others);

        tocs = cleanup(tocs, locale, repo);

        // The product name serves as both the id and the title of the root, which has no href.
        return Toc.create(null, product, product, tocs);
    }

    /**
     * Works in three passes. First it keeps the first toc for each id. Next it walks all kept tocs
     * with TocVisitor to collect ids into usedTocs. Last it keeps only top-level tocs whose ids
     * were not collected and that hold at least one page.
     */
    private List<Toc> cleanup(List<Toc> tocs, final Locale locale, final Repository repo) {
        final WordCounter wc = new WordCounter();
        final List<String> ids = new ArrayList<String>();
        
        List<Toc> uniqueTocs = Predef.toList(Collections3.select(tocs, new Predicate<Toc>() {
            @Override
            public boolean fit(Toc toc) {
                // ids.add always returns true, so a toc is kept exactly when its id has not been
                // seen before, and first-seen order is preserved.
                return ids.contains(toc.id) ? false : ids.add(toc.id);
            }
        }));
        for (Toc toc : uniqueTocs) {
            // Each top-level id is recorded twice in the counter before the walk; the hit results
            // during the walk are checked against these records.
            wc.found(toc.id);
            wc.found(toc.id);
        }
        
        final Set<String> usedTocs = new LinkedHashSet<>();
        
        new TocVisitor(repo, locale).drillDown(new Closure<Toc>() {
            @Override
            public void execute(Toc toc) {
                String id=toc.id;
                // An anchor id (one containing '#') that has registered targets is replaced by its
                // first target before the lookup.
                if(id.contains("#")&&(repo.getTargetsForAnchor(toc.id)!=null))
                    {
                        id=repo.getTargetsForAnchor(toc.id).iterator().next();
                    }
                // Ids for which hit returns 0 are added to usedTocs in visiting order.
                if (wc.hit(id) == 0) {
                    usedTocs.add(id);
                }
                
                
            }
        }).process(uniqueTocs);
        
        return Predef.toList(Collections3.select(uniqueTocs, new Predicate<Toc>() {
            @Override
            public boolean fit(Toc toc) {
                // Drops top-level tocs whose id is in usedTocs, and those that contain no page.
                return !usedTocs.contains(toc.id) && isNotEmpty(toc, locale, repo);
            }
        }));
    }

    /**
     * Depth-first search over the TocVisitor expansion of the toc. It returns true as soon as any
     * descendant has an href and false for a toc with no items; the toc's own href is not checked.
     */
    private boolean isNotEmpty(Toc toc, Locale locale, Repository repo) {
        final List<Toc> items = TocVisitor.expanded(toc, locale, repo);
        for (Toc item : items) {
            if (item.href != null)
                return true;
            if (isNotEmpty(item, locale, repo))
                return true;
        }

        return false;
    }

    /**
     * Returns toc paths as "source/toc" strings; a missing or unreadable plugin.xml gives an empty
     * list.
     */
    private Collection<String> getPrimaryTocs(String source, Sources.Source pluginXml) {
        Collection<String> ans = new ArrayList<String>();
        if (pluginXml.exists()) {
            try {
                final Map<String, Collection<String>> meta = Plugins.PluginReader.read(pluginXml, null, new Properties());
                final Collection<String> tocs = meta.get("toc");
                if (tocs != null) {
                    for (final String toc : tocs) {
                        // If toc doesn't exist, it won't be needed
                        if (!meta.containsKey(toc)) continue;
                        // E.g. toc "toc.xml" in source "plugA" gives "plugA/toc.xml".
                        ans.add(source + "/" + toc);
                    }
                }
            } catch (final Sources.SourceNotFoundException ignored) {
            } catch (final IOException e) {
                LOG.warn("Failed to parse: {}", pluginXml);
                LOG.debug("IO Error.", e);
            }
        }
        return ans;
    }

    /**
     * Reads the element children of the document element's first non-text child. An id such as
     * "/plugB/toc.xml" splits into "", "plugB" and "toc.xml" and yields "plugB/toc.xml"; an id
     * with fewer than two slashes is skipped.
     */
    private Set<String> parseHelpData(String source, Sources.Source helpData) {
        Set<String> ans = new LinkedHashSet<>();
        if (helpData.exists()) {
            try {
                final InputStream helpDataIn = helpData.openInputStream();
                LOG.debug("Parsing {}", helpData);
                try {
                    final Document doc = SIMPLE_DOM_BUILDER.parse(helpDataIn);
                    final Element root = doc.getDocumentElement();
                    Node tocOrder = getFirstNonTextNode(root);
                    for (Node toc = getFirstNonTextNode(tocOrder); toc != null; toc = toc.getNextSibling()) {
                        // Whitespace and comments between the entries are not elements and are
                        // passed over.
                        if (toc.getNodeType() != Node.ELEMENT_NODE) continue;
                        final Element tocElem = (Element) toc;
                        String id = tocElem.getAttribute("id");
                        // getAttribute returns an empty string, not null, for a missing attribute;
                        // that string splits into one part and is skipped.
                        if (id != null) {
                            String[] parts = id.split("/", 3);
                            if (parts.length == 3) {
                                ans.add(parts[1] + "/" + parts[2]);
                            }
                        }
                    }
                } finally {
                    IOUtils.closeQuietly(helpDataIn);
                }
            } catch (final SAXException e) {
                // Malformed XML leaves the set empty and only logs a warning.
                LOG.warn("Invalid helpData.xml format found in {}", source);
            } catch (final Sources.SourceNotFoundException ignored) {
            } catch (final IOException e) {
                LOG.warn("Failed to parse: {}", helpData);
                LOG.debug("IO Error.", e);
            }
        }
        return ans;
    }

    /**
     * Skips text nodes only, such as whitespace between tags; a node of any other type is returned
     * as found, and a null parent gives null.
     */
    private Node getFirstNonTextNode(Node parent) {
        if (parent == null) {
            return null;
        }
        Node ans = parent.getFirstChild();
        while (ans != null && ans.getNodeType() == Node.TEXT_NODE) {
            ans = ans.getNextSibling();
        }
        return ans;
    }

    /**
     * A missing or unreadable file gives empty properties, so the caller sees no HELP_DATA key.
     */
    private Properties loadPluginCustomization(Sources.Source pluginCustomization) {
        Properties props = new Properties();
        if (pluginCustomization.exists()) {
            try {
                final InputStream in = pluginCustomization.openInputStream();
                try {
                    LOG.debug("Parsing {}", pluginCustomization);
                    props.load(in);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            } catch (final Sources.SourceNotFoundException ignored) {
            } catch (final IOException e) {
                LOG.warn("Failed to parse: {}", pluginCustomization);
                LOG.debug("IO Error.", e);
            }
        }
        return props;
    }

    public Toc parse(Repository repo, String product) {
        // Wraps an invalid source under the key "product/ehstoc" so that parse can take the
        // product from the key; parse reads only the key of this source and never opens it.
        return parse(repo, Sources.SourceWrapper.wrap(Sources.InvalidSource.INSTANCE,product+"/"+"ehstoc"));
    }
    
}
