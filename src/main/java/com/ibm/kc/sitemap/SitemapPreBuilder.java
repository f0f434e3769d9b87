/*
 * Rebuilds the gzip-compressed product sitemaps, the product, language and main sitemap indexes,
 * and the annotations file, rewriting each one only when it is stale. build sets the order: each
 * product sitemap is refreshed first, followed by that product's index; then folders of skipped
 * products are deleted; then the non-English language indexes, the main index and the annotations.
 * latestModified holds the newest timestamp of any sitemap file written, kept or deleted, and the
 * later steps rebuild any file that is not newer than it, so that order must be kept. A product
 * sitemap is stale when it is older than the product's cache timestamp or its information center
 * prefix has changed.
 */
package com.ibm.kc.sitemap;

import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.TaxonomyHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the current repository content, e.g. product classification file
 * timestamps, and products on file system, in order to only rebuild the
 * sitemaps that are most recent.
 * 
 */
public class SitemapPreBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(SitemapPreBuilder.class);

    /**
     * Holds the product to information center prefix entries that isMostRecent(File, String)
     * compares against; it is saved and cleared at the end of build.
     */
    private InfoCenterMapping infoCenterMapping = null;
    /**
     * Languages of every sitemap considered in this run, each listed once, including ones skipped
     * as up to date; build makes one language index for each language except English.
     */
    private Collection<String> installedLangs = null;
    /**
     * Running maximum of sitemap timestamps; it starts at 0, so the first index check in a run
     * rebuilds only a file that is missing.
     */
    private long latestModified = 0;
    private SitemapLocaleMap localeMap = null;
    private Repository repo = null;

    /**
     * Entry point that starts the mappings and builds all sitemaps.
     */
    public static void execute(Repository repo) {
        if (repo != null) {
            // Both mappings are started before building, since updateInfoCenterMapping and
            // isMostRecent read prefixes from GSSURLMapping during the build.
            GSSURLMapping.start();
            TaxonomyHelper.start();
            new SitemapPreBuilder(repo).build();
        }
    }

    public SitemapPreBuilder(Repository repo) {
        this.repo = repo;
    }

    public void build() {
        LOG.info("Starting to generate all sitemaps ...");

        long start = System.currentTimeMillis();

        // A fresh state is made on each call, so a second build on the same instance starts with
        // no languages from the previous run.
        this.infoCenterMapping = new InfoCenterMapping();
        installedLangs = new ArrayList<String>();
        this.localeMap = new SitemapLocaleMap();
        
        if (repo != null) {
            Collection<String> sources = repo.sources(true);
            for (String source : sources) {
                updateSitemap(source);
            }

            // Runs after every product sitemap has been updated and before any language or main
            // index is checked; a deleted folder sets latestModified to now, which forces those
            // indexes to be rebuilt.
            removeObsoleteSitemaps();

            for (String language : installedLangs) {
                // English is skipped here because the main index written next is itself built for
                // English.
                if (!Locale.ENGLISH.getLanguage().equals(language)) {
                    Locale locale = new Locale(language);
                    updateSitemapIndex(locale);
                }
            }

            updateSitemapIndex();

            updateAnnotations();

            if (infoCenterMapping != null) {
                infoCenterMapping.save();
                infoCenterMapping.clear();
            }
            
            if( this.localeMap != null ) {
                this.localeMap.clear();
            }
            
        }
        
        long end = System.currentTimeMillis();
        long timeUsed = end - start;
        LOG.info("Time taken to generate all sitemaps: {} minute(s)", timeUsed / 60000);
    }

    private void compressDataToStream(byte[] data, OutputStream outputStream) {
        try {
            // Closing the GZIP stream writes the gzip trailer and closes the wrapped file stream
            // too. Failures are only logged, so callers go on as if the write had worked.
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            gzipOutputStream.write(data);
            gzipOutputStream.close();
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * The collection passed in is modified: NO_LOCALE is removed from it directly.
     */
    private Collection<Locale> filterLocales( Collection<Locale> locales ) {
        // filter to remove duplicated languages, since we only have one sitemap for each product per lang
        if( locales.contains(Locales.NO_LOCALE) ) {
            locales.remove(Locales.NO_LOCALE);
        }
        
        // remove locales that are not supported in the local sitemap list
        Collection<Locale> filteredLocales = new HashSet<Locale>();
        for( Locale locale : locales) {
            // A locale maps to an exact key, or else to the key for its bare language. For
            // example, fr_CA with only an fr key mapped to fr gives fr. A mapping to a different
            // language, or no mapping, drops the locale.
            Locale closest = this.localeMap.mapToClosest(locale);
            if( closest != null && SitemapUtils.getLanguage(locale).equals(SitemapUtils.getLanguage(closest))) {
                // only add the first occurrence of language
                if( !filteredLocales.contains(closest)) {
                    filteredLocales.add(closest);
                }
            }
        }
        
        // English is always added, so every product gets at least an English sitemap even when
        // none of its locales is supported.
        if (filteredLocales.size() == 0 || !filteredLocales.contains(Locale.ENGLISH)) {   
            // English for all
            filteredLocales.add(Locale.ENGLISH);                
        }
        
        return filteredLocales;
    }
    
    private boolean isMostRecent(File file) {
        // Used for index and annotation files: these are current only when they are newer than
        // every sitemap file handled so far in this run.
        return file.exists() && file.lastModified() > this.latestModified;
    }

    private boolean isMostRecent(File file, String source) {
        if (file == null || !file.exists()) {
            return false;
        }

        // needs to check if information center has been changed
        String icMapping = infoCenterMapping.get(source);
        // Without a recorded prefix for the source, only the timestamp check below decides.
        if (icMapping != null) {
            String urlPattern = GSSURLMapping.mapToIcPrefix(source);
            if (!icMapping.equals(urlPattern)) {
                return false; // information center URL has changed
            }
        }

        long classificationTimestamp = SitemapUtils.getCacheTimestamp(source);
        // Equal timestamps count as current. If the cache timestamp is 0 or negative, any existing
        // file passes.
        return file.lastModified() >= classificationTimestamp;
    }

    /*
     * Remove the sitemaps for all products that are disabled.
     */
    private void removeObsoleteSitemaps() {
        File outputFolder = new File(SitemapConfig.getSitemapPath());
        if (outputFolder.exists()) {
            File[] folders = outputFolder.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            for (File folder : folders) {
                String source = folder.getName();
                // A folder whose name is a product that SitemapUtils.skipProduct rejects is
                // removed with all of its locale sitemaps and its product index.
                if (repo != null && SitemapUtils.skipProduct(source, repo)) {
                    try {
                        LOG.info("Deleting obsolete sitemap directory {}", folder.getAbsolutePath());
                        FileUtils.forceDelete(folder);
                        // The folder no longer exists, so this sets latestModified to the current
                        // time rather than to a file time.
                        updateLatestModified(folder);
                    } catch (IOException e) {
                        LOG.error("Error deleting sitemap directory {}", folder.getAbsolutePath());
                    }
                }
            }
        }
    }

    private void updateAnnotations() {
        String cseId = SitemapUtils.getCSEId();
        File file = SitemapUtils.getAnnotationsFile(cseId);
        FileOutputStream outputStream = null;

        // The annotations are regenerated after all sitemaps and indexes, and only when their file
        // is not newer than the newest sitemap timestamp.
        if (repo != null && !isMostRecent(file)) {
            try {
                String status = file.exists() ? "updated" : "added";

                outputStream = FileUtils.openOutputStream(file);

                AnnotationsBuilder builder = new AnnotationsBuilder(cseId, repo);
                builder.build(outputStream);

                LOG.info("Annotations {} at {} ", status, file.getAbsolutePath());
            } catch (Exception e) {
                LOG.error("Error occurred while generating annotations to " + file.getAbsolutePath(), e);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    private void updateLatestModified(File file) {
        // An existing file only raises the maximum. A missing file, which here means one just
        // deleted, sets it to now, so every index checked later is rebuilt.
        if (file.exists() && file.lastModified() > this.latestModified) {
            this.latestModified = file.lastModified();
        } else if (!file.exists()) {
            this.latestModified = System.currentTimeMillis();
        }
    }

    /*
     * Creates information center mapping for this product
     */
    private void updateInfoCenterMapping(String key) {
        String sitePattern = GSSURLMapping.mapToIcPrefix(key);
        if (Strings.isNotBlank(sitePattern)) {
            infoCenterMapping.put(key, sitePattern);
        }
    }

    private void updateSitemap(String product) {
        if(repo == null || SitemapUtils.skipProduct(product, repo)) {
            LOG.info("Skip generating sitemap, product is not ready: {}", product);
            return;
        }
        
        Collection<Locale> locales = repo.availableLocales(product);
        locales = filterLocales(locales);

        for (Locale locale : locales) {
            File file = SitemapUtils.getSitemapFile(product, locale, true, true);
            // The language is recorded before the staleness check, so an up-to-date sitemap still
            // gets a language index.
            if (!installedLangs.contains(locale.getLanguage())) {
                installedLangs.add(locale.getLanguage());
            }

            // Called before the skip so that unchanged sitemaps also count toward the newest
            // timestamp that index files are compared with.
            updateLatestModified(file);
            if (file.exists() && isMostRecent(file, product)) {          
                    continue;               
            }

            try {
                // The sitemap is built in memory and only written to disk once its URL count is
                // known, so an empty result never replaces the file with an empty one.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                SitemapBuilder builder = new SitemapBuilder(product, locale, repo);
                builder.build(outputStream);

                // format the sitemap
                byte[] formatedBytes = SitemapUtils.format(new ByteArrayInputStream(outputStream.toByteArray()));
                outputStream.close();

                int totalURLs = builder.getUrlsCreated();
                
                // An empty result deletes any earlier sitemap for this product and locale; because
                // the file is then gone, latestModified becomes now.
                if( totalURLs == 0 ) {
                    if( file.exists() ) {
                        LOG.info("Deleting empty sitemap at {}", file.getAbsolutePath());
                        FileUtils.forceDelete(file);
                        updateLatestModified(file);
                    }
                } else {
                    // write to file system
                    FileOutputStream gzipOutputStream = null;
                    try {           
                        String status = file.exists() ? "updated" : "added";

                        gzipOutputStream = FileUtils.openOutputStream(file);                      
                        compressDataToStream(formatedBytes, gzipOutputStream);
                        updateLatestModified(file);
                        LOG.info("Sitemap {} at {}", status, file.getAbsolutePath());        
                    } finally {
                        IOUtils.closeQuietly(gzipOutputStream);
                    }

                    // split the sitemap file if needed
                    int maxUrls = KCConfig.getAsInt(KCProperties.SITEMAP_MAX_URLS);
                    if( totalURLs > maxUrls ) {
                        LOG.info("Splitting sitemap {} into multiple parts", file.getAbsolutePath());
                        SitemapSplitter splitter = new SitemapSplitter();
                        File[] splitFiles = splitter.split(file, totalURLs, maxUrls);
                        updateLatestModified(file);
                        for( File splitFile : splitFiles) {                           
                            LOG.info("Sitemap part updated at {}", splitFile.getAbsolutePath());
                       
                        }
                    }
                }           
            } catch (Exception e) {
                // The error is caught for each locale, so a failure for one locale does not stop
                // the remaining locales or the product index.
                LOG.error("Error updating sitemap for " + file.getAbsolutePath(), e);
            }
        }

        // Runs after all of this product's locale sitemaps so its timestamp comparison sees them.
        // The index builder lists existing files in the product folder that begin with the product
        // name and an underscore.
        updateSitemapIndex(product); // build sitemap index for all locales in a
                                     // product level
        updateInfoCenterMapping(product);
    }

    private void updateSitemapIndex() {
        // The main index uses no locale; SitemapIndexBuilder(repo) builds it for English from the
        // existing per-product sitemap files.
        File file = SitemapUtils.getSitemapIndexFile((Locale) null, false, false);
        if (repo != null && !isMostRecent(file)) {
            try {
                SitemapIndexBuilder builder = new SitemapIndexBuilder(repo);
                FileOutputStream outputStream = null;

                try {
                    String status = file.exists() ? "updated" : "added";

                    outputStream = FileUtils.openOutputStream(file);
                    builder.build(outputStream);
                    // The file is reformatted in place after build has written and flushed the
                    // full document.
                    SitemapUtils.format(file);
                    LOG.info("Main sitemap index {} at {}", status, file.getAbsolutePath());
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }
            } catch (Exception e) {
                LOG.error("Error updating sitemap index for " + file.getAbsolutePath(), e);
            }
        }
    }

    private void updateSitemapIndex(Locale locale) {
        File file = SitemapUtils.getSitemapIndexFile(locale, false, false);
        if (repo != null && !isMostRecent(file)) {
            try {
                SitemapIndexBuilder builder = new SitemapIndexBuilder(locale, repo);
                FileOutputStream outputStream = null;

                try {
                    String status = file.exists() ? "updated" : "added";

                    outputStream = FileUtils.openOutputStream(file);
                    builder.build(outputStream);
                    // When no sitemap matched the language, only an empty sitemapindex element is
                    // written; it is not formatted and is deleted below.
                    if (builder.getUrlsCreated() > 0) {
                        SitemapUtils.format(file);
                        LOG.info("Sitemap index {} at {}", status, file.getAbsolutePath());
                    }
                    
                    // The timestamp is recorded while the file still exists, so a file deleted
                    // just below does not push latestModified to now.
                    updateLatestModified(file);
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }

                // Deletion comes after the finally block so that the output stream is closed
                // before the file is removed.
                if (builder.getUrlsCreated() == 0 && file.exists()) {
                    LOG.info("Deleting empty sitemap index at {}", file.getAbsolutePath());
                    FileUtils.forceDelete(file);
                }
            } catch (Exception e) {
                LOG.error("Error updating sitemap index for " + file.getAbsolutePath(), e);
            }
        }
    }

    private void updateSitemapIndex(String source) {
        File file = SitemapUtils.getSitemapIndexFile(source, false, false);
        if (repo != null && !isMostRecent(file)) {
            try {
                SitemapIndexBuilder builder = new SitemapIndexBuilder(source, repo);
                FileOutputStream outputStream = null;

                try {
                    String status = file.exists() ? "updated" : "added";

                    outputStream = FileUtils.openOutputStream(file);
                    builder.build(outputStream);
                    if (builder.getUrlsCreated() > 0) {
                        SitemapUtils.format(file);
                        LOG.info("Sitemap index {} at {}", status, file.getAbsolutePath());
                    }

                    updateLatestModified(file);
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }

                // With no URLs, the product index is removed, and so is the product's sitemap
                // folder if nothing else is left in it.
                if (builder.getUrlsCreated() == 0) {
                    if (file.exists()) {
                        LOG.info("Deleting empty sitemap index at {}", file.getAbsolutePath());
                        FileUtils.forceDelete(file);
                    }
                    
                    File sitemapFolder = file.getParentFile();
                    // The folder is deleted only when it is empty, so leftover files for other
                    // locales keep the folder in place.
                    if( sitemapFolder.exists() && sitemapFolder.list().length == 0 ) {
                        LOG.info("Deleting empty sitemap folder at {}", sitemapFolder.getAbsolutePath());
                        FileUtils.forceDelete(sitemapFolder);
                    }
                }
            } catch (Exception e) {
                LOG.error("Error updating sitemap index for " + file.getPath(), e);
            }
        }
    }
}
