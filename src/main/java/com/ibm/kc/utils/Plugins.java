/*
 * Reads a plugin's descriptors (plugin.xml or fragment.xml, META-INF/MANIFEST.MF and
 * plugin.properties) through the source resolver pushed for the current thread, and builds a
 * PluginMeta with id, version and toc list. PluginParseHandler and readManifest each fill a
 * string-to-values multimap, and Plugin.create merges them and maps manifest headers onto the
 * XML-style keys. process then sorts a collection of folders and archives, keeping one plugin per
 * id by version and attaching each fragment whose host and version constraint match to that host's
 * folders. Versions compares dotted versions segment by segment, numerically where both segments
 * are integers.
 */
package com.ibm.kc.utils;

import static com.ibm.kc.utils.Sources.forName;
import static com.ibm.kc.utils.Sources.pop;
import static com.ibm.kc.utils.Sources.push;

import com.ibm.common.collect.Multimaps2;
import com.ibm.common.core.Strings;
import com.ibm.kc.utils.Sources.Resolver;
import com.ibm.kc.utils.Sources.Source;
import com.ibm.kc.utils.Sources.SourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * This class contains an infrastructure for working with Eclipse plugins. To
 * work correctly, implement PluginMeta interface that described a minimal
 * plugin's information.
 * </p>
 * 
 * @see com.ibm.kc.utils.Plugins.PluginMeta
 */
public final class Plugins {

    private static final Logger LOG = LoggerFactory.getLogger(Plugins.class);
    /**
     * Captures the two bounds of a range such as "[1.0.0,2.0.0)"; each end may use a square
     * bracket (inclusive) or a parenthesis (exclusive).
     */
    private static Pattern versionRange = Pattern
            .compile("[\\[\\(]([\\S]+)\\s*,\\s*([\\S]+)[\\]\\)]");

    /**
     * Minimal plugin information. Plugin can be described as collection of the
     * TOC files. So a {@code toc()} call may return the list of files:
     * 
     * use assets/toc_com.ibm.rsclient.2.0.xml
     * use assets/toc_com.ibm.rsclient.cmd.2.0.xml
     */
    public static interface PluginMeta {

        /**
         * Get the plugin identifier
         */
        String id();

        /**
         * Get the plugin version
         */
        String version();

        /**
         * Returns list of files with the topics that links to content. Could
         * return empty list, but not {@code null}.
         */
        List<String> toc();

        /**
         * Get other plugin property. Could return empty string, but not null;
         */
        String other(String key);
    }

    /**
     * Builder for internal plugin data.
     */
    static final class PluginMetaBuilder {
        /**
         * Returns null when id or version is absent or empty, which callers treat as "not a
         * plugin". The toc list is copied once here, but other() reads the props map on every
         * call, so later changes to that map show through.
         */
        static PluginMeta build(final Map<String, Collection<String>> props) {
            final String id = collect(props.get("id"), "");
            if (id.length() == 0)
                return null;
            final String version = collect(props.get("version"), "");
            if (version.length() == 0)
                return null;
            final List<String> tocs = new ArrayList<String>();
            if (props.containsKey("toc")) {
                tocs.addAll(props.get("toc"));
            }
            return new PluginMeta() {

                @Override
                public String id() {
                    return id;
                }

                @Override
                public List<String> toc() {
                    return tocs;
                }

                @Override
                public String version() {
                    return version;
                }

                @Override
                public String other(final String key) {
                    final Collection<String> ans = props.get(key);
                    return ans != null && !ans.isEmpty() ? ans.iterator()
                            .next() : "";
                }
            };
        }

        /**
         * Only the first value is checked: if it is empty, the default is returned even when later
         * values exist.
         */
        private static String collect(final Collection<String> values,
                final String defValue) {
            if (values != null && values.size() > 0) {
                String value = values.iterator().next();
                if (Strings.length(value) > 0) {
                    return value;
                }
            }
            return defValue;
        }
    }

    /**
     * SAX parser for plugin.xml and fragment.xml
     * 
     */
    static final class PluginParseHandler extends DefaultHandler {

        /**
         * Keys are attribute names, except that a primary toc's normalized path is itself used as
         * a key with the value "primary".
         */
        private final Map<String, Collection<String>> props = Multimaps2
                .create();

        /**
         * Elements are matched by qName. Values accumulate, so several toc or index elements all
         * end up under the same key.
         */
        @Override
        public void startElement(final String uri, final String localName,
                final String qName, final Attributes attrs) throws SAXException {
            if ("plugin".equals(qName)) {
                Multimaps2.put(props, "id", attrs.getValue("id"));
                Multimaps2.put(props, "version", attrs.getValue("version"));
                Multimaps2.put(props, "name", attrs.getValue("name"));
            } else if ("fragment".equals(qName)) {
                Multimaps2.put(props, "id", attrs.getValue("id"));
                Multimaps2.put(props, "version", attrs.getValue("version"));
                Multimaps2.put(props, "name", attrs.getValue("name"));
                Multimaps2.put(props, "plugin-id", attrs.getValue("plugin-id"));
                Multimaps2.put(props, "plugin-version",
                        attrs.getValue("plugin-version"));
                Multimaps2.put(props, "match", attrs.getValue("match"));
            } else if ("toc".equals(qName)) {
                String toc = normalized(attrs.getValue("file"));
                Multimaps2.put(props, "toc", toc);
                String extraDir = attrs.getValue("extradir");
                if (!Strings.isBlank(extraDir)) {
                    Multimaps2.put(props, "extradir", extraDir);
                }
                if ("true".equals(attrs.getValue("primary"))) {
                    // Lets other(tocPath) report "primary" for that toc file.
                    Multimaps2.put(props, toc, "primary");
                }
            } else if ("index".equals(qName)) {
                String index = normalized(attrs.getValue("file"));
                Multimaps2.put(props, "index", index);
            } else if ("contexts".equals(qName)) {
                Multimaps2.put(props, "contexts-file", attrs.getValue("file"));
                Multimaps2.put(props, "contexts-plugin",
                        attrs.getValue("plugin"));
            }

        }

        /**
         * FilenameUtils.normalize removes "." and ".." segments and returns null when a path
         * climbs above its start, in which case the raw path is kept: "doc/../toc.xml" becomes
         * "toc.xml", while "../toc.xml" stays as it is. Backslashes are turned into slashes so
         * paths look the same on every platform.
         */
        private String normalized(String path) {
            String result = FilenameUtils.normalize(path);
            return result != null ? result.replace('\\', '/') : path;
        }

        /**
         * Replaces each "%key" value with the dictionary entry, keeping the literal "%key" when
         * there is none; for example "%pluginName" with pluginName=Help Docs becomes "Help Docs".
         * The props map is changed in place and returned, and an entry's list is swapped only when
         * something was substituted.
         */
        public Map<String, Collection<String>> result(
                final Properties dictionary) {
            for (Entry<String, Collection<String>> entry : props.entrySet()) {
                List<String> values = new ArrayList<String>();
                boolean changed = false;
                for (String value : entry.getValue()) {
                    if (value.startsWith("%")) {
                        String key = value.substring(1);
                        values.add(dictionary.getProperty(key, value));
                        changed = true;
                    } else {
                        values.add(value);
                    }
                }
                if (changed) {
                    entry.setValue(values);
                }
            }
            return props;
        }

    }

    public static final class PluginReader {
        private static final Logger logger = LoggerFactory
                .getLogger(PluginReader.class);

        /**
         * Attributes collected before a SAX error are still used; the error is only logged. An
         * IOException from opening the descriptor reaches the caller.
         */
        public static Map<String, Collection<String>> read(Source plugin,
                final Source manifest, final Properties dictionary)
                throws IOException {
            final PluginParseHandler handler = new PluginParseHandler();
            try {
                SAXHelper.walk(plugin.openInputStream(), null, handler);
            } catch (SAXException e) {
                File file = plugin.as(File.class);
                if (file != null) {
                    logger.warn("Invalid format: {}", file);
                }
                logger.warn("Invalid '" + plugin.getKey() + "' format.", e);
            }

            // The XML values are resolved first; manifest values are resolved separately inside
            // readManifest.
            Map<String, Collection<String>> ans = handler.result(dictionary);
            if (manifest != null) {
                Map<String, String> props = readManifest(manifest, dictionary);
                // On a key clash the manifest value replaces the XML values, as a one-element
                // list.
                for (Entry<String, String> ent : props.entrySet()) {
                    List<String> values = new ArrayList<String>();
                    values.add(ent.getValue());
                    ans.put(ent.getKey(), values);
                }
            }
            return ans;

        }

        /**
         * Parses "Key: value" headers, where a line starting with a space continues the previous
         * header and is appended after trimming. For example "Bundle-SymbolicName: a.b;" followed
         * by " singleton:=true" gives a.b;singleton:=true. The key is the text before the first
         * colon, and lines without a colon are skipped. A later duplicate key wins. With a null
         * dictionary no "%" substitution happens. A missing manifest or a read error yields
         * whatever was collected so far, without throwing.
         */
        static Map<String, String> readManifest(final Source manifest,
                final Properties dictionary) {
            final Map<String, String> ans = new HashMap<String, String>();
            try {
                InputStream in = manifest.openInputStream();
                Scanner scanner = new Scanner(in, "UTF-8");
                try {
                    String current = "";
                    while (scanner.hasNextLine()) {
                        String next = scanner.nextLine();
                        // trim() also drops the leading marker space, so the parts are joined with
                        // no separator.
                        if (next.startsWith(" ")) {
                            current += next.trim();
                        } else {
                            // A header is only complete once the next non-continuation line
                            // arrives, so the previous one is stored here.
                            if (current.length() > 0) {
                                int pos = current.indexOf(':');
                                if (pos >= 0) {
                                    String key = current.substring(0, pos)
                                            .trim();
                                    String value = current.substring(pos + 1)
                                            .trim();
                                    if (value.startsWith("%")
                                            && dictionary != null) {
                                        String att = value.substring(1);
                                        value = dictionary
                                                .getProperty(att, value);
                                    }
                                    ans.put(key, value);
                                }
                            }
                            // A blank line sets current to "", so nothing is stored for it at the
                            // next flush.
                            current = next;
                        }
                    }
                    // The last header has no following line to trigger the flush inside the loop.
                    if (current.length() > 0) {
                        int pos = current.indexOf(':');
                        if (pos >= 0) {
                            String key = current.substring(0, pos).trim();
                            String value = current.substring(pos + 1).trim();
                            if (value.startsWith("%") && dictionary != null) {
                                String att = value.substring(1);
                                value = dictionary.getProperty(att, value);
                            }
                            ans.put(key, value);
                        }
                    }
                } finally {
                    scanner.close();
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SourceNotFoundException ignored) {
            } catch (IOException e) {
                // Other I/O failures are logged, and the partly filled map is still returned.
                LOG.warn("IO error for " + manifest.getKey(), e);
            }
            return ans;
        }

    }

    /**
     * Pairs a PluginMeta with a flag telling whether the descriptor was a fragment.
     */
    public static final class Plugin {

        /**
         * Counts Plugin instances process-wide, but only while debug logging is on, because the &&
         * stops before incrementAndGet otherwise.
         */
        private static final AtomicLong COUNTER = new AtomicLong();
        private static final String PLUGIN_PROPERTIES = "plugin.properties";
        private static final String FRAGMENT_XML = "fragment.xml";
        private static final String PLUGIN_XML = "plugin.xml";
        private static final String MANIFEST_MF = "META-INF/MANIFEST.MF";
        /**
         * Takes the value after bundle-version=, without quotes: for
         * host;bundle-version="[1.0.0,2.0.0)" group 1 is [1.0.0,2.0.0). The greedy ".*" picks the
         * last occurrence.
         */
        private static final Pattern BUNDLE_VERSION = Pattern
                .compile(".*bundle-version=\\s*\"?([^\"]*)\"?");
        private final PluginMeta meta;
        private final boolean isFragment;

        private Plugin(final PluginMeta meta, final boolean isFragment) {
            this.meta = meta;
            this.isFragment = isFragment;
            // Logs progress every 10,000 instances: a count of 20,000 prints "20K" and 3,000,000
            // prints "3M".
            if (LOG.isDebugEnabled() && COUNTER.incrementAndGet() % 10000 == 0) {
                long count = COUNTER.get();
                long m = count / 1_000_000;
                if (m > 0) {
                    LOG.debug("Processed {}M plugins.", m);
                } else {
                    long n = count / 1_000;
                    LOG.debug("Processed {}K plugins.", n);
                }
            }
        }

        @Override
        public String toString() {
            // meta can only be null when one was passed to create(PluginMeta, boolean).
            return meta == null
                    ? "Invalid"
                    : meta.id() + "/" + meta.version();
        }

        /**
         * Pushes the resolver so that forName looks names up inside this plugin's root, and pops
         * it in the finally block so the thread's stack is restored on every exit. plugin.xml
         * takes priority over fragment.xml, and the manifest is read alone only when neither
         * exists. Returns null when nothing was read or when no id and version can be derived.
         */
        public static Plugin create(final Resolver resolver) {
            push(resolver);
            try {
                boolean isFragment = false;
                Source plugin = forName(PLUGIN_XML);
                Source fragment = forName(FRAGMENT_XML);
                Source manifest = forName(MANIFEST_MF);
                
                // Stays empty when reading fails, which leads to a null result below.
                Map<String, Collection<String>> props = Multimaps2.create();

                if (plugin.exists()) {
                    try {
                        // parseProperties needs the pushed resolver as well, so it is called
                        // inside the try.
                        props = PluginReader.read(plugin, manifest, parseProperties());
                    } catch (SourceNotFoundException ignored) {
                        LOG.debug("plugin.xml not found: {}", plugin);
                    } catch (IOException e) {
                        LOG.debug("Can not read " + plugin.getKey(), e);
                    }
                } else if (fragment.exists()) {
                    try {
                        props = PluginReader.read(fragment, manifest, parseProperties());
                        // Set only after a successful read, so a failed fragment.xml does not mark
                        // a fragment.
                        isFragment = true;
                    } catch (SourceNotFoundException ignored) {
                        LOG.debug("fragment.xml not found: {}", fragment);
                    } catch (IOException e) {
                        LOG.debug("Can not read " + fragment.getKey(), e);
                    }
                } else {
                    // A null dictionary turns off "%" substitution, since no plugin.properties is
                    // consulted on this path.
                    Map<String, String> propsMap = PluginReader
                            .readManifest(manifest, null);

                    for (Entry<String, String> ent : propsMap.entrySet()) {
                        List<String> values = new ArrayList<String>();
                        values.add(ent.getValue());
                        props.put(ent.getKey(), values);
                    }
                }

                // An empty map means no descriptor was readable, and process then treats the
                // folder as a non-plugin folder.
                if (props.isEmpty()) {
                    return null;
                } else {
                    if (!props.containsKey("name")
                            && props.containsKey("Bundle-Name")) {
                        // The same value collection is shared by both keys.
                        props.put("name", props.get("Bundle-Name"));
                    }
                    if (!props.containsKey("providier")
                            && props.containsKey("Bundle-Vendor")) {
                        props.put("provider", props.get("Bundle-Vendor"));
                    }
                    if (!props.containsKey("version")
                            && props.containsKey("Bundle-Version")) {
                        props.put("version", props.get("Bundle-Version"));
                    }
                    // The manifest symbolic name always replaces any XML id, with directives after
                    // ';' dropped: "a.b; singleton:=true" becomes "a.b". A ';' at position 0
                    // leaves the text unchanged.
                    if (props.containsKey("Bundle-SymbolicName")) {
                        String id = props.get("Bundle-SymbolicName").iterator()
                                .next();
                        int pos = id.indexOf(';');
                        if (pos > 0) {
                            id = id.substring(0, pos).trim();
                        }
                        List<String> values = new ArrayList<String>();
                        values.add(id);
                        props.put("id", values);
                    }
                    // Derives the host id from Fragment-Host when it is not already set:
                    // a.b;bundle-version="[1.0.0,2.0.0)" gives plugin-id a.b and, via
                    // BUNDLE_VERSION, plugin-version [1.0.0,2.0.0).
                    if (!props.containsKey("plugin-id")
                            && props.containsKey("Fragment-Host")) {
                        String fragmentHost = props.get("Fragment-Host")
                                .iterator().next();
                        int pos = fragmentHost.indexOf(';');
                        String pluginId = fragmentHost;
                        if (pos > 0) {
                            pluginId = fragmentHost.substring(0, pos).trim();
                        }
                        List<String> values = new ArrayList<String>();
                        if (pluginId != null) {
                            values.add(pluginId);
                            
                        }
                        props.put("plugin-id", values);
                        Matcher m = BUNDLE_VERSION.matcher(fragmentHost);
                        // A plugin-version that is already present, for example from fragment.xml,
                        // is kept.
                        if (m.find() && !props.containsKey("plugin-version")) {
                            List<String> versions = new ArrayList<String>();
                            versions.add(m.group(1));
                            props.put("plugin-version", versions);
                        }
                        
                        // A Fragment-Host header marks a fragment even without a fragment.xml.
                        isFragment = true;
                    }
                    PluginMeta meta = PluginMetaBuilder.build(props);
                    if (meta == null) {
                        return null;
                    } else {
                        return new Plugin(meta, isFragment);
                    }
                }
            } finally {
                pop();
            }
        }

        /**
         * Directories are read through the file-system resolver; any other file is opened as a zip
         * archive.
         */
        public static Plugin create(File file) {
            if (file.isDirectory()) {
                return create(FileSource.FsResolver.create(file));
            }
            return create(ZipSource.ZipResolver.create(file));
        }

        /**
         * Wraps the given meta directly, without reading anything; it still counts toward COUNTER.
         */
        public static Plugin create(PluginMeta meta, boolean isFragment) {
            return new Plugin(meta, isFragment);
        }

        /**
         * Must run while a resolver is pushed. A missing or unreadable plugin.properties gives
         * empty Properties, so "%key" values stay literal.
         */
        private static Properties parseProperties() {
            Source propSource = forName(Plugin.PLUGIN_PROPERTIES);
            if (propSource.exists()) {
                try {
                    return StreamUtils.toProps(propSource.openInputStream());
                } catch (IOException e) {
                    LOG.trace("Failed to fetch plugin.properties.", e);
                }
            }
            return new Properties();
        }

        public PluginMeta meta() {
            return meta;
        }

        public String getId() {
            return meta.id();
        }

        String getVersion() {
            return meta.version();
        }

        public boolean isFragment() {
            return isFragment;
        }

        /**
         * For metas built by PluginMetaBuilder, a missing key gives "", never null.
         */
        String getAttribute(String key) {
            return meta.other(key);
        }

    }

    static final class Versions {
        public static boolean isNewer(final String v1, final String v2) {
            return compare(v1, v2) > 0;
        }

        /**
         * Splits on dots and compares shared positions: equal text is skipped, integer pairs are
         * compared numerically ("10" beats "9", "01" equals "1"), and anything else is compared as
         * strings. If all shared segments are equal, the longer version's extra segments decide.
         * Zero segments are ignored, so "1.0" equals "1.0.0", while compare("1.0", "1.0.0.qual")
         * is -1 because a non-numeric extra segment counts as newer.
         */
        static int compare(final String v1, final String v2) {
            String[] parts1 = v1.split("\\.");
            String[] parts2 = v2.split("\\.");

            int len = Math.min(parts1.length, parts2.length);
            for (int i = 0; i < len; i++) {
                if (!parts1[i].equals(parts2[i])) {
                    int p1, p2;
                    try {
                        p1 = Integer.parseInt(parts1[i]);
                        p2 = Integer.parseInt(parts2[i]);
                        if (p1 == p2) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        // non-numeric parts are compared as strings
                        int comp = parts1[i].compareTo(parts2[i]);
                        if (comp != 0) {
                            return comp;
                        } else {
                            continue;
                        }
                    }
                    // Only the sign matters to callers; the value is the numeric difference.
                    return p1 - p2;
                }
            }
            // Extra segments of v1 give a positive result and those of v2 a negative one. At most
            // one side has extras, since len is the shorter length.
            int comp = compute(parts1, len);
            return comp != 0 ? comp : -compute(parts2, len);
        }

        /**
         * Returns the first non-zero numeric segment from position len on, 1 for a non-numeric
         * one, or 0 when all are zeros.
         */
        private static int compute(String[] parts, int len) {
            for (int i = len; i < parts.length; i++) {
                int p;
                try {
                    p = Integer.parseInt(parts[i]);
                    if (p == 0) {
                        continue;
                    }
                    return p;
                } catch (NumberFormatException e) {
                    return 1; // a non-numeric extra part counts as newer
                }
            }
            return 0;
        }

        /**
         * Requires the same major number and str1 at least str2: ("3.2.0","3.1.5") is true,
         * ("4.0.0","3.1.5") is false.
         */
        static boolean isCompatible(String str1, String str2) {
            int[] ver1 = standardVersion(str1);
            int[] ver2 = standardVersion(str2);
            return (ver1[0] == ver2[0] && compare(str1, str2) >= 0);
        }

        /**
         * Requires the same major and minor numbers and a third number at least as large; further
         * segments are ignored: ("3.1.7","3.1.5") is true, ("3.2.0","3.1.5") is false.
         */
        static boolean isEquivalent(String str1, String str2) {
            int[] ver1 = standardVersion(str1);
            int[] ver2 = standardVersion(str2);
            return (ver1[0] == ver2[0] && ver1[1] == ver2[1]
                    && ver1[2] >= ver2[2]);
        }

        /**
         * Reads only the first three segments. Missing or non-numeric ones stay 0: "3.1" gives
         * [3,1,0] and "3.x.2" gives [3,0,2].
         */
        static int[] standardVersion(String str) {
            String[] strs = str.split("\\.");
            int[] ver = new int[3];
            for (int i = 0; i < strs.length && i < 3; i++) {
                try {
                    ver[i] = Integer.parseInt(strs[i]);
                } catch (NumberFormatException e) {
                    LOG.warn("Error format version: " + str, e);
                }
            }
            return ver;
        }
    }

    /**
     * This method identify plugins in the {@code files} folders. In case when
     * plugins with the same ID are conflict, the one with greater version is
     * stored. Afterwards {@code files} retains only the non plugin folders.
     * These folders could be assets folders of the plugins. Fragments that
     * match their host plugin are added to the host's folders. Structure of
     * the {@code relations} Map:
     * 
     * plugin's id (string) -> plugin's folders (File)
     * 
     * 
     * @param files Old structure
     *            [{folder}]
     * @param relations New structure {plugin.id} -> [{folder}]
     */
    public static void process(Collection<File> files,
            Map<String, Collection<File>> relations) {

        // relations is rebuilt from scratch, and its keys always match the plugins map below.
        relations.clear();

        // Keeps plugins in discovery order; fmap holds the folder of each fragment kept in the
        // fragments map.
        Map<String, Plugin> plugins = new LinkedHashMap<String, Plugins.Plugin>();
        Map<String, Plugin> fragments = new HashMap<String, Plugins.Plugin>();
        Map<String, File> fmap = new HashMap<String, File>();
        Set<File> nonPluginFolders = new LinkedHashSet<File>();
        for (File file : files) {
            // An entry that yields no plugin is kept only if it is a directory, so plain files
            // that are not plugins drop out of files.
            Plugin plugin = Plugin.create(file);
            if (plugin == null) {
                if (file.isDirectory()) {
                    nonPluginFolders.add(file);
                }
            } else {
                if (plugin.isFragment()) {
                    // The stored entry wins only when its version is strictly newer; on equal
                    // versions the later entry replaces it. With 1.2.0 stored, 1.1.0 is skipped
                    // and another 1.2.0 replaces it.
                    if (isNewer(fragments.get(plugin.getId()), plugin)) {
                        continue;
                    }
                    fragments.put(plugin.getId(), plugin);
                    fmap.put(plugin.getId(), file);
                } else {
                    if (isNewer(plugins.get(plugin.getId()), plugin)) {
                        continue;
                    }
                    plugins.put(plugin.getId(), plugin);
                    // A fresh set replaces the losing plugin's folder, so each id keeps only its
                    // winner's folder.
                    Set<File> folders = new LinkedHashSet<File>();
                    folders.add(file);
                    relations.put(plugin.getId(), folders);
                }
            }
        }

        // Leaves only non-plugin directories in the caller's collection, which therefore has to
        // support retainAll.
        files.retainAll(nonPluginFolders);
        Map<String, Collection<Plugin>> matchedFragments = Multimaps2.create();
        for (Entry<String, Plugin> ent : fragments.entrySet()) {
            Plugin fragment = ent.getValue();
            // The host id comes from fragment.xml or from the Fragment-Host header.
            String id = fragment.getAttribute("plugin-id");
            if (match(fragment, plugins.get(id))) {
                Multimaps2.put(matchedFragments, id, fragment);
                // relations.get(id) cannot be null here, because match returns false when the host
                // id is not in plugins, and plugins and relations share their keys.
                relations.get(id).add(fmap.get(fragment.getId()));
            }
        }
    }

    /**
     * With an empty or "compatible" match rule and a plain, non-blank plugin-version, the host
     * must have the same major number and be at least that version. Otherwise a range is checked
     * against its bounds, while "perfect" needs exact text, "equivalent" needs the same major and
     * minor with a service number at least as high, and "greaterOrEqual" needs the host to be at
     * least that version. What remains falls back to numeric equality, an empty version, or
     * equality after dropping a fourth segment.
     */
    private static boolean match(Plugin fragment, Plugin plugin) {
        if (plugin == null) {
            return false;
        } else {
            String match = fragment.getAttribute("match").trim();
            String fragVersion = fragment.getAttribute("plugin-version");
            // When a range is present, it overrides the perfect, equivalent and greaterOrEqual
            // rules below.
            Matcher m = versionRange.matcher(fragVersion);
            boolean rangeMatch = m.find();
            if (!(match.length() == 0 || "compatible".equals(match))
                    || rangeMatch || !StringUtils.isNotBlank(fragVersion)) {

                if ("perfect".equals(match) && !rangeMatch) {
                    return plugin.getVersion().equals(fragVersion);
                }
                if ("equivalent".equals(match) && !rangeMatch) {
                    return Versions.isEquivalent(plugin.getVersion(),
                            fragVersion);
                }
                if ("greaterOrEqual".equals(match) && !rangeMatch) {
                    return Versions.compare(plugin.getVersion(), fragVersion) >= 0;
                }
                // Numeric-aware equality, so host "1.0" matches plugin-version "1.0.0".
                if (Versions.compare(plugin.getVersion(), fragVersion) == 0) {
                    return true;
                }
                // An empty plugin-version accepts any host version.
                if (fragVersion.length() == 0) {
                    return true;
                }
                m = versionRange.matcher(fragVersion);
                String pVersion = plugin.getVersion();
                if (m.find()) {
                    String ver1 = m.group(1);
                    String ver2 = m.group(2);
                    // Each bound is inclusive or exclusive according to its bracket. Host 1.5.0
                    // passes "[1.0.0,2.0.0)", while host 2.0.0 fails the exclusive upper bound.
                    if (((fragVersion.startsWith("[") && Versions.compare(
                            pVersion, ver1) >= 0) || (fragVersion
                            .startsWith("(") && Versions.compare(pVersion, ver1) > 0))
                            && ((fragVersion.endsWith("]") && Versions.compare(
                                    pVersion, ver2) <= 0) || (fragVersion
                                    .endsWith(")") && Versions.compare(
                                    pVersion, ver2) < 0))) {
                        return true;
                    }
                } else if (pVersion.split("\\.").length > 3 || fragVersion.split("\\.").length > 3) { // drop the qualifier segment and compare again
                    pVersion = pVersion.split("\\.").length > 3 ? pVersion.substring(0, pVersion.lastIndexOf('.')) : pVersion;
                    fragVersion = fragVersion.split("\\.").length > 3 ? fragVersion.substring(0, fragVersion.lastIndexOf('.')) : fragVersion;
                    if (Versions.compare(pVersion, fragVersion) == 0) {
                        return true;
                    }
                }
                LOG.info(
                        "Plugin id: {} version: {} doesn't match with fragment version: {}",
                        plugin.getId(), plugin.getVersion(), fragVersion);
                return false;
            } else {
                return Versions.isCompatible(plugin.getVersion(), fragVersion);
            }
        }
    }

    /**
     * True only when self exists and is strictly newer than other, or other is null; process
     * passes the stored entry as self and the new candidate as other.
     */
    private static boolean isNewer(final Plugin self, final Plugin other) {
        return self != null
                && (other == null || Versions.isNewer(self.getVersion(),
                        other.getVersion()));
    }

}
