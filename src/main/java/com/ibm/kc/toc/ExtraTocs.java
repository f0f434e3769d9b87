/*
 * Gathers flat lists of TOC entries for the HTML pages kept in plugins' extra directories, with
 * one list per locale of a repository product. For each locale, the plugin.xml of every plugin
 * source is read for extradir values, and each value becomes a "plugin/dir" path. Each path is
 * then scanned twice: once as a folder on disk for .html and .htm files, and once for a doc.zip
 * archive inside it. The entries carry hrefs rooted at the product name and have no titles or
 * children; a missing or unreadable plugin or resource adds nothing.
 */
package com.ibm.kc.toc;

import com.ibm.common.Predef;
import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Function;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Plugins;
import com.ibm.kc.utils.Sources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtraTocs {

    private static final Logger LOG = LoggerFactory.getLogger(ExtraTocs.class);
    
    
    /**
     * Builds one list for each locale that availableLocales reports, so a locale with no extra
     * pages still maps to an empty list.
     */
    public static Map<Locale, List<Toc>> collect(final Repository repo, final String name) {
        final Map<Locale, List<Toc>> extratoc = new HashMap<Locale, List<Toc>>();
        final Collection<Locale> allLocales = repo.availableLocales(name);
        for (final Locale locale : allLocales) {
            extratoc.put(locale, ExtraTocs.collect(repo, name, locale));
        }

        return extratoc;
    }


    /**
     * The result follows plugin source order, then extradir order within plugin.xml; for each
     * directory, folder pages come before zip pages.
     */
    public static List<Toc> collect(final Repository repo, final String name, final Locale locale) {
        LOG.debug("Collecting extraDir from {}...", name);
        // A LinkedHashSet keeps first-seen order and drops a directory that is declared twice.
        final Set<String> tocs = new LinkedHashSet<String>();

        for (final String plugin : repo.sources(name)) {
            final String prefix = plugin + "/";
            final Sources.Source pluginXml = repo.getResource(name, plugin + "/plugin.xml", locale);

            // A plugin with no plugin.xml for this locale declares no extra directories.
            if (!pluginXml.exists()) {
                continue;
            }

            try {
                // The file is parsed with a null second argument and empty properties, and only
                // the extradir key of the resulting metadata is used.
                final Map<String, Collection<String>> meta = Plugins.PluginReader.read(pluginXml, null,
                        new Properties());
                final Collection<String> extraDirs = meta.get("extradir");
                if (extraDirs == null) {
                    continue;
                }

                // Each value is made relative to its plugin, e.g. plugin "plugA" with dir "extra"
                // gives "plugA/extra".
                for (final String dir : extraDirs) {
                    tocs.add(prefix + dir);
                }

            } catch (final Sources.SourceNotFoundException ignored) {
            } catch (final IOException e) {
                // A plugin.xml that fails to read is skipped with a warning; directories already
                // gathered from earlier plugins are kept.
                LOG.warn("Failed to parse: {}", pluginXml);
                LOG.debug("IO Error.", e);
            }

        }
        
        // Each directory maps to its own list, and the lists are flattened into one in directory
        // order.
        return Predef.toList(Collections3.flatten(Collections3.map(tocs, new Function<String, List<Toc>>() {
            @Override
            public List<Toc> apply(final String extraDir) {
                final List<Toc> ans = new ArrayList<Toc>();
                collectFromFolder(extraDir, ans);
                collectFromDocZip(extraDir, ans);
                return ans;
            }

            private void collectFromFolder(final String extraDir, List<Toc> ans) {
                File dir = null;
                try {
                    // An IOException while resolving the directory leaves dir null, so the
                    // directory is skipped as if it were missing.
                    dir = repo.getResource(name, extraDir, locale).as(File.class);
                } catch (IOException ignored) {
                }
                if (dir == null || !dir.isDirectory()) {
                    return;
                }
                // Lists files recursively, matching the extensions html and htm; a null result is
                // treated as an empty list below.
                Collection<File> htmlFiles = FileUtils.listFiles(dir, new String[] { "html", "htm" }, true);
                for (File htmlFile : Predef.or(htmlFiles, Collections.<File> emptyList())) {
                    // Worked example: with name "prod", extraDir "plugA/extra" and file
                    // <dir>/sub/a.html, rel is "sub/a.html" and the href becomes
                    // "prod/plugA/extra/sub/a.html"; normalize(..., true) forces forward slashes.
                    String rel = dir.toURI().relativize(htmlFile.toURI()).getPath();
                    String href = FilenameUtils.concat(name + "/" + extraDir, rel);
                    href = FilenameUtils.normalize(href, true);
                    // The second argument is the absolute file path here, while zip entries pass
                    // their href in that place.
                    ans.add(Toc.create(href, htmlFile.getAbsolutePath(), null));
                }
            }

            // Lists the HTML entries of the doc.zip inside the extra directory.
            private void collectFromDocZip(String extraDir, List<Toc> ans) {
                // A doc.zip that is missing, or that cannot be resolved to a File, yields no
                // entries.
                File docZip = null;
                try {
                    docZip = repo.getResource(name, extraDir + "/doc.zip", locale).as(File.class);
                } catch (IOException ignored) {
                }
                if (docZip == null || !docZip.exists())
                    return;
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(docZip);
                    final Enumeration<? extends ZipEntry> iter = zipFile.entries();

                    while (iter.hasMoreElements()) {
                        final String entryName = iter.nextElement().getName();

                        // Entry names are relative to the archive; an entry whose name starts with
                        // the extraDir string is left out unless extraDir is ".".
                        if ((entryName.endsWith(".html") || entryName.endsWith("htm"))) {
                            if (".".equals(extraDir) || !entryName.startsWith(extraDir)) {
                                // As with folder pages, the entry name is appended under
                                // name/extraDir, e.g. "docs/b.html" becomes
                                // "prod/plugA/extra/docs/b.html".
                                String href = FilenameUtils.concat(name + "/" + extraDir, entryName);
                                href = FilenameUtils.normalize(href, true);
                                ans.add(Toc.create(href, href, null));
                            }
                        }
                    }
                } catch (IOException e) {
                    // A corrupt or unreadable archive stops the scan, but entries already added
                    // from it stay in the list.
                    LOG.error("Error parsing zip file: {}", docZip);
                } finally {
                    // Closing in finally releases the archive handle even after an error.
                    if (zipFile != null)
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                            LOG.error("Error closing zip file: {}", docZip);
                        }
                }
            }
        })));
    }
    
 
}
