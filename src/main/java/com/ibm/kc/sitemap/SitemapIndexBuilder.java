package com.ibm.kc.sitemap;

import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create sitemap index (which link to a list of sitemap.xml) for the whole
 * Knowledge Center.
 */
class SitemapIndexBuilder implements SitemapConstants {

    /**
     * One factory is shared by all builders; each call to build() creates its own writer from it.
     */
    private static final XMLOutputFactory factory = XMLOutputFactory.newInstance();
    private static final Logger LOG = LoggerFactory.getLogger(SitemapIndexBuilder.class);

    /**
     * Both constructors leave this true, so the index is built from sitemap files already on disk
     * unless setBuildFromExisting(false) is called before build().
     */
    private boolean buildFromExisting = true;
    /**
     * Stays null for the source constructor. build() checks locale first, then source, then falls
     * back to all products.
     */
    private Locale locale = null;
    private File outputFolder = null;
    private Repository repo = null;
    private String source = null;
    private String urlPrefix = null;
    private int urlsCreated = 0;
    private boolean useGzip = true;
    private XMLStreamWriter writer = null;

    /**
     * Create a sitemap index for all products in English. Default is to use the
     * existing sitemap files to build the index. To build from the repository,
     * use setBuildFromExisting().
     * 
     * @param repository
     *            The repository that stores the content.
     * @see #setBuildFromExisting(boolean)
     */
    public SitemapIndexBuilder(Repository repository) {
        this(Locale.ENGLISH, repository);
    }

    /**
     * Create a sitemap index for a specific locale. Default is to use the
     * existing sitemap files to build the index. To build from the repository,
     * use setBuildFromExisting().
     * 
     * @param locale
     *            The products that have this Locale.
     * @param repository
     *            The repository that stores the content.
     * @see #setBuildFromExisting(boolean)
     */
    public SitemapIndexBuilder(Locale locale, Repository repository) {
        this.locale = locale;
        this.repo = repository;
        // The URL prefix and output folder are read from SitemapConfig once, here. Config changes
        // made after construction are not seen by this builder.
        initialize();
    }

    /**
     * Create a sitemap index for a specific source (which is mapped to a
     * product name).
     * 
     * @param source
     *            The source
     * @param repo
     *            The repository that stores the content.
     */
    public SitemapIndexBuilder(String source, Repository repo) {
        this.source = source;
        this.repo = repo;
        initialize();
    }

    /**
     * Write the XML stream that contains the sitemaps.xref and build the
     * sitemaps.xref if locale/product is provided.
     * 
     * @param outputStream
     *            The OutputStream to write to.
     * @throws Exception
     *             If an error occurs during building sitemaps.xref or writing
     *             to the stream.
     */
    public void build(OutputStream outputStream) throws Exception {
        // The writer is kept in a field because every buildFor* helper writes its entries through
        // it. It must exist before any of them runs.
        try {
            writer = factory.createXMLStreamWriter(outputStream, "UTF-8");
            writer.writeStartDocument();
            writer.writeStartElement("sitemapindex");
            // Default namespace of the sitemaps.org 0.9 schema, declared on the root element.
            writer.writeNamespace(null, "http://www.sitemaps.org/schemas/sitemap/0.9");

            // With a blank prefix no URL can be formed. An empty sitemapindex element is still
            // written and urlsCreated keeps its previous value.
            if (!Strings.isBlank(urlPrefix)) {
                // create xml reference file
                if (locale != null) {
                    urlsCreated = buildForLocale(locale);
                } else if (!Strings.isBlank(source)) {
                    urlsCreated = buildForSource(source);
                } else {
                    urlsCreated = buildForAll();
                }
            }
            LOG.debug("Number of sitemaps created : {}", urlsCreated);

            writer.writeEndElement(); // end sitemapindex
            writer.writeEndDocument(); // end document
            writer.flush();
            // A StAX writer's close() does not close the underlying stream, so the caller still
            // owns and closes outputStream.
            writer.close();

        } catch (XMLStreamException e) {
            // Whatever was written is flushed before the original exception is rethrown. A failing
            // flush is swallowed so that it cannot replace the original error. Other exception
            // types pass through without this flush.
            if (writer != null) {
                try {
                    writer.flush();
                } catch (XMLStreamException ignore) {
                    // cannot flush the error
                }
            }
            throw e;
        }
    }

    /**
     * Generates main sitemap index, which link to all other sitemap indexes for
     * locales.
     * 
     * @throws XMLStreamException
     *             If an error occurs during writing to the OutputStream.
     */
    private int buildForAll() throws XMLStreamException {
        // Only English entries go into the main index; other languages get their own index per
        // locale.
        return buildForLocale(Locale.ENGLISH); // main sitemaps.xml is created
                                               // for English only
    }

    /**
     * Generates sitemap index for the given locale; if buildFromExisting is
     * true, use the existing sitemap files to build the index. Otherwise,
     * traverse the repository date to build the index.
     * 
     * @param locale
     *            The Locale
     * @throws XMLStreamException
     *             If an error occurs during writing to the OutputStream.
     * @return number of sitemaps created
     */
    private int buildForLocale(Locale locale) throws XMLStreamException {
        // The file-based path normalises null or NO_LOCALE to English itself.
        if (this.buildFromExisting) {
            return buildForLocaleFromExisting(locale);
        }

        // A null locale or NO_LOCALE is treated as English, matching how NO_LOCALE content is
        // listed under English below.
        if (locale == null || Locales.NO_LOCALE.equals(locale)) {
            locale = Locale.ENGLISH;
        }

        int urls = 0;
        if (repo == null) {
            return urls;
        }

        final Collection<String> sources = repo.sources(true);
        for (final String source : sources) {
            // The "kc" source is skipped in any letter case, because its sitemap sits at the root
            // rather than in a product folder.
            if ("kc".equalsIgnoreCase(source)) {
                continue; // no need to create sitemap for kc in the product
                          // folder, it has been put at the root folder
            }

            final Collection<Locale> locales = repo.availableLocales(source);
            // Content without a locale is indexed as English. English is added at most once.
            if (locales.contains(Locales.NO_LOCALE)) {
                locales.remove(Locales.NO_LOCALE);
                if (!locales.contains(Locale.ENGLISH)) {
                    locales.add(Locale.ENGLISH);
                }
            }

            // All locales of one source share this lastmod. A missing or non-positive cache
            // timestamp falls back to the current time.
            long lastModified = SitemapUtils.getCacheTimestamp(source); // timestamp
                                                                        // used
                                                                        // is
                                                                        // the
                                                                        // one
                                                                        // from
                                                                        // metadata
                                                                        // cache
            lastModified = lastModified > 0 ? lastModified : System.currentTimeMillis();
            String sitemapLastMod = LASTMOD_DATE_FORMAT.format(lastModified);

            String localeLang = SitemapUtils.getLanguage(locale);
            for (final Locale target : locales) {
                // check if locale matched, otherwise skip this sitemap
                String targetLang = SitemapUtils.getLanguage(target);
                // Matching is by language only, so en-US and en-GB both match English and each
                // gets its own entry.
                if (targetLang.equals(localeLang)) {
                    String url = createSitemapUrl(source, target);
                    if (!Strings.isBlank(url)) {
                        urls++;
                        writer.writeStartElement("sitemap");

                        writer.writeStartElement("loc");
                        writer.writeCharacters(url);
                        writer.writeEndElement(); // loc

                        writer.writeStartElement("lastmod");
                        writer.writeCharacters(sitemapLastMod);
                        writer.writeEndElement(); // lastmod

                        writer.writeEndElement(); // sitemap
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Each subfolder of the output folder is taken as a source name. For example, folder abc with
     * a language of fr from SitemapUtils.getLanguage gives the file prefix abc_fr.
     */
    private int buildForLocaleFromExisting(Locale locale) throws XMLStreamException {
        int urlsCreated = 0;
        if (locale == null || Locales.NO_LOCALE.equals(locale)) {
            locale = Locale.ENGLISH;
        }

        if (outputFolder != null && outputFolder.exists()) {
            File[] files = outputFolder.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            // listFiles returns null if the folder cannot be listed; that case counts as zero
            // sitemaps.
            if (files != null) {
                for (File file : files) {
                    String source = file.getName();
                    String prefix = source + "_" + SitemapUtils.getLanguage(locale).toLowerCase();
                    int urls = buildFromExisting(source, prefix);
                    urlsCreated += urls;
                }
            }
        }
        return urlsCreated;
    }

    private int buildForSource(String source) throws XMLStreamException {
        if (this.buildFromExisting) {
            return buildForSourceFromExisting(source);
        }

        int urls = 0;
        // A missing repository or the "kc" source yields no entries and an empty index.
        if (repo == null || "kc".equalsIgnoreCase(source)) {
            return urls;
        }

        if (repo != null && repo.exists(source)) {
            Collection<Locale> locales = repo.availableLocales(source);
            if (locales.contains(Locales.NO_LOCALE)) {
                locales.remove(Locales.NO_LOCALE);
                if (!locales.contains(Locale.ENGLISH)) {
                    locales.add(Locale.ENGLISH);
                }
            }

            long lastModified = SitemapUtils.getCacheTimestamp(source); // timestamp
                                                                        // used
                                                                        // is
                                                                        // the
                                                                        // one
                                                                        // from
                                                                        // metadata
                                                                        // cache
            lastModified = lastModified > 0 ? lastModified : System.currentTimeMillis();
            String sitemapLastMod = LASTMOD_DATE_FORMAT.format(lastModified);

            // Unlike buildForLocale, no language filter applies here: every available locale of
            // the source gets an entry.
            for (final Locale locale : locales) {
                String url = createSitemapUrl(source, locale);
                if (!Strings.isBlank(url)) {
                    urls++;
                    writer.writeStartElement("sitemap");

                    writer.writeStartElement("loc");
                    writer.writeCharacters(url);
                    writer.writeEndElement(); // loc

                    writer.writeStartElement("lastmod");
                    writer.writeCharacters(sitemapLastMod);
                    writer.writeEndElement(); // lastmod

                    writer.writeEndElement(); // sitemap
                }
            }
        }

        return urls;
    }

    private int buildForSourceFromExisting(String source) throws XMLStreamException {
        // The prefix abc_ picks up every file in folder abc whose name starts with abc_, whatever
        // its locale or part.
        return buildFromExisting(source, source + "_");
    }

    private int buildFromExisting(String source, final String prefix) throws XMLStreamException {
        int urlsCreated = 0;
        if (outputFolder != null && outputFolder.exists() && !Strings.isBlank(source)) {
            File sourceFolder = new File(outputFolder, source);
            // The folder must exist on disk and the source must still exist in the repository;
            // otherwise nothing is indexed for it.
            if (repo != null && sourceFolder.exists() && repo.exists(source)) {
                File[] files = sourceFolder.listFiles(new FilenameFilter() {
                    public boolean accept(File folder, String filename) {
                        return !Strings.isBlank(filename) && filename.startsWith(prefix);
                    }
                });

                if (files != null) {
                    for (File file : files) {
                        String url = createSitemapUrl(file);
                        if (!Strings.isBlank(url)) {
                            // lastmod comes from the file's own modification time. 0 means
                            // unknown, and the current time is used instead.
                            long lastModified = file.lastModified(); // timestamp
                                                                     // used
                                                                     // is the
                                                                     // one from
                                                                     // the xml
                                                                     // product
                                                                     // file
                            lastModified = lastModified > 0 ? lastModified : System.currentTimeMillis();
                            String sitemapLastMod = LASTMOD_DATE_FORMAT.format(lastModified);

                            urlsCreated++;
                            writer.writeStartElement("sitemap");

                            writer.writeStartElement("loc");
                            writer.writeCharacters(url);
                            writer.writeEndElement(); // loc

                            writer.writeStartElement("lastmod");
                            writer.writeCharacters(sitemapLastMod);
                            writer.writeEndElement(); // lastmod

                            writer.writeEndElement(); // sitemap
                        }
                    }
                }
            }
        }
        return urlsCreated;
    }

    private String createSitemapUrl(File sitemapFile) {
        // The URL path is relative to the folder from getSitemapPath(false), not the configured
        // outputFolder field, which this local variable shadows.
        File outputFolder = new File(SitemapUtils.getSitemapPath(false));
        String relativePath = SitemapUtils.getRelativePath(outputFolder, sitemapFile);
        if (!Strings.isBlank(relativePath)) {
            StringBuilder url = new StringBuilder();
            url.append(urlPrefix);
            // The true flag makes the path use forward slashes, so Windows separators never reach
            // the URL.
            url.append(FilenameUtils.normalize(relativePath, true));

            return url.toString();
        }
        return null;
    }

    /**
     * Example: prefix P, source abc and Locale("pt", "BR"), where getLanguage gives pt, yield
     * P/abc/abc_pt-br.xml.gz with gzip on. A null locale yields P/abc/abc.xml.gz. A blank source
     * returns null, and callers skip it.
     */
    private String createSitemapUrl(String source, Locale locale) {
        if (!Strings.isBlank(source)) {
            StringBuilder url = new StringBuilder();

            url.append(urlPrefix);
            url.append("/");
            url.append(source);
            url.append("/");
            url.append(source);

            if (locale != null) {
                // The underscore is appended even when the language turns out blank.
                url.append("_");
                String lang = SitemapUtils.getLanguage(locale);
                if (!Strings.isBlank(lang)) {
                    url.append(lang.toLowerCase());
                }
                if (!Strings.isBlank(locale.getCountry())) {
                    url.append("-");
                    url.append(locale.getCountry().toLowerCase());
                }
            }

            url.append(".xml");
            if (useGzip) {
                url.append(".gz");
            }

            return url.toString();
        }
        return null;
    }

    /**
     * Get the number of URLs created
     * 
     * @return number of URLs
     */
    public int getUrlsCreated() {
        // Meaningful only after build(). It counts the sitemap entries written, not the URLs
        // inside them.
        return this.urlsCreated;
    }

    private void initialize() {
        urlPrefix = SitemapConfig.getSitemapUrlPrefix();
        if (urlPrefix != null) {
            // remove the ending "/" from the prefix
            if (urlPrefix.endsWith("/")) {
                // One trailing slash is stripped because URLs are built as prefix + "/" + source.
                // "x//" would still end in "/".
                urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
            }
        }

        // A blank path leaves outputFolder null, so the file-based build yields no entries.
        String outputPath = SitemapConfig.getSitemapPath();
        if (Strings.isNotBlank(outputPath)) {
            outputFolder = new File(outputPath);
        }
    }

    /**
     * Set whether to build sitemap index using the existing sitemap files or
     * from the repository data.
     * 
     * @param buildFromExisting
     */
    public void setBuildFromExisting(boolean buildFromExisting) {
        this.buildFromExisting = buildFromExisting;
    }

    /**
     * Set whether to output compressed data
     * 
     * @param flag
     *            true : compressed, false otherwise
     */
    public void setUseGzip(boolean flag) {
        // Affects only URLs built from source and locale. URLs built from existing files use the
        // file name as it is.
        useGzip = flag;
    }
}
