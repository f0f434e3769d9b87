/*
 * Runs the command of the sitemap pre-builder directly and checks the files it writes under the
 * server's sitemaps folder and what the server serves under /sitemap. Settings change by rewriting
 * kc.properties as its original text plus sitemap lines, then waiting until KCConfig reports the
 * expected enabled state. After each test the original is written back and the test waits until
 * sitemaps are disabled again, so each test starts from that state. The tests cover building only
 * when enabled, per-language and per-book index files, deleting a removed book's folder, splitting
 * at sitemap.maxurls, and infocenter URLs.
 */
package com.ibm.kc.sitemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.kc.Instance;
import com.ibm.kc.KCServer;
import com.ibm.kc.StartupTest;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.TaxonomyHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the command of the sitemap pre-builder service (what the service runs every sitemap.interval
 * minutes) with sitemap.enabled=true and sitemap.icmapping=false set in kc.properties.
 */
public class SitemapTest {

    /**
     * The running instance's repository: the command reads it, and the cleanup check asks it
     * whether sitebook is gone.
     */
    private static final Repository REPO = Instance.getRepository();

    private static File props;

    /**
     * The text of kc.properties as loaded by startServer; enable appends to it, and
     * restoreProperties writes it back unchanged.
     */
    private static String original;

    private final File sitemaps = new File(KCServer.home(), "sitemaps");

    /**
     * Every run.run() is one pass of the builder; the tests read the output as soon as it returns.
     */
    private final Runnable run = new SitemapPreBuilderService(REPO).createCommand();

    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
        // let the server's own run pass (with sitemaps disabled) before this test enables them and runs the command
        Thread.sleep(Math.max(0, KCServer.started() + 65000 - System.currentTimeMillis()));
        props = new File(KCServer.home(), "kc.properties");
        original = FileUtils.readFileToString(props, StandardCharsets.UTF_8);
    }

    @After
    public void restoreProperties() throws Exception {
        FileUtils.write(props, original, StandardCharsets.UTF_8);
        // Waiting for the reload keeps the next test from starting before sitemaps are seen as
        // disabled.
        assertTrue(KCServer.await(15000, enabled(false)));
    }

    private static Callable<Boolean> enabled(final boolean expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KCConfig.isEnabled(KCProperties.SITEMAP_PREBUILDER_ENABLED) == expected;
            }
        };
    }

    private static void enable(String settings) throws Exception {
        // The original stays intact, and each settings string carries its own line breaks.
        FileUtils.write(props, original + "sitemap.enabled=true\n" + settings, StandardCharsets.UTF_8);
        assertTrue(KCServer.await(15000, enabled(true)));
    }

    private static String gunzip(File file) throws IOException {
        // try-with-resources closes the file on success and on a read or gzip error alike.
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theSitemapsOfTheBookAreBuiltOnlyWhenEnabledAndServed() throws Exception {
        // Deleting the folder first lets the exists check prove that a disabled run writes
        // nothing.
        FileUtils.deleteDirectory(sitemaps);
        run.run();
        assertFalse(sitemaps.exists());

        enable("sitemap.icmapping=false\n");
        run.run();
        String en = gunzip(new File(sitemaps, "mybook/mybook_en.xml.gz"));
        // Four entries, one per topic that the mybook TOC lists: intro, install, screens and
        // settings.
        assertEquals(4, StringUtils.countMatches(en, "<url>"));
        assertTrue(en, en.contains("<loc>http://www.vendor.example/support/knowledgecenter/mybook/"
                + "com.example.mybook.doc/topics/settings.html?lang=en</loc>"));
        String de = gunzip(new File(sitemaps, "mybook/mybook_de.xml.gz"));
        assertEquals(4, StringUtils.countMatches(de, "<url>"));
        assertTrue(de, de.contains("topics/intro.html?lang=de</loc>"));
        // The book index links every language file of the book, while sitemap_de.xml links only
        // the German files.
        String book = FileUtils.readFileToString(new File(sitemaps, "mybook/mybook.xml"), StandardCharsets.UTF_8);
        assertTrue(book, book.contains("/mybook/mybook_en.xml.gz</loc>") && book.contains("/mybook/mybook_de.xml.gz</loc>"));
        String german = FileUtils.readFileToString(new File(sitemaps, "sitemap_de.xml"), StandardCharsets.UTF_8);
        assertTrue(german, german.contains("/mybook/mybook_de.xml.gz</loc>"));

        // The served index uses a different base URL than the topic locs and lists only English
        // files; an unknown name answers 404.
        KCServer.Response index = KCServer.get("/sitemap/sitemap.xml");
        assertEquals(200, index.status);
        assertTrue(index.body, index.body.contains(
                "<loc>http://public.downloads.example/support/knowledgecenter/mybook/mybook_en.xml.gz</loc>"));
        assertFalse(index.body, index.body.contains("mybook_de"));
        assertEquals(404, KCServer.get("/sitemap/nothere.xml").status);
    }

    @Test
    public void aBookRemovedFromConfLosesItsSitemapFolderOnTheNextRun() throws Exception {
        File taxonomy = new File(KCServer.home(), "KC_taxonomy.ditamap");
        String products = FileUtils.readFileToString(taxonomy, StandardCharsets.UTF_8);
        File conf = new File(KCServer.home(), "conf/sitebook.properties");
        try {
            enable("sitemap.icmapping=false\n");
            // sitebook must be both in the taxonomy keys and installed from a conf file, pointing
            // at mybook's content, before a run builds its sitemaps.
            FileUtils.write(taxonomy, products.replace("keys=\"mybook\"", "keys=\"mybook sitebook\""), StandardCharsets.UTF_8);
            FileUtils.write(conf, "product=sitebook\npath=../content/mybook\ntoc=com.example.mybook.doc/toc.xml\n",
                    StandardCharsets.UTF_8);
            assertTrue(KCServer.await(15000, StartupTest.installed("sitebook", true)));
            assertTrue(KCServer.await(15000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return TaxonomyHelper.isValidProduct("sitebook");
                }
            }));
            run.run();
            assertTrue(new File(sitemaps, "sitebook/sitebook_en.xml.gz").isFile());

            // Once the conf file is gone and the book uninstalled, the next run deletes sitebook's
            // folder but keeps mybook's files.
            assertTrue(conf.delete());
            assertTrue(KCServer.await(15000, StartupTest.installed("sitebook", false)));
            run.run();
            assertFalse(new File(sitemaps, "sitebook").exists());
            assertTrue(new File(sitemaps, "mybook/mybook_en.xml.gz").isFile());
        } finally {
            // deleteQuietly, since the conf file is normally deleted already; the taxonomy is
            // always put back.
            FileUtils.deleteQuietly(conf);
            FileUtils.write(taxonomy, products, StandardCharsets.UTF_8);
        }
        // Waits until both the taxonomy and the repository drop sitebook, so later tests see the
        // starting set of books.
        assertTrue(KCServer.await(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !TaxonomyHelper.isValidProduct("sitebook") && REPO.getBook("sitebook") == null;
            }
        }));
    }

    @Test
    public void aSitemapAboveSitemapMaxurlsIsSplitIntoParts() throws Exception {
        FileUtils.deleteDirectory(sitemaps);
        // With 4 topics and a limit of 3, the English sitemap keeps 3 entries and part2 takes the
        // remaining 1, as a full urlset listed in the index.
        enable("sitemap.icmapping=false\nsitemap.maxurls=3\n");
        run.run();
        assertEquals(3, StringUtils.countMatches(gunzip(new File(sitemaps, "mybook/mybook_en.xml.gz")), "<url>"));
        String part = gunzip(new File(sitemaps, "mybook/mybook_en_part2.xml.gz"));
        assertEquals(1, StringUtils.countMatches(part, "<url>"));
        assertTrue(part, part.contains("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">"));
        String index = FileUtils.readFileToString(new File(sitemaps, "sitemap.xml"), StandardCharsets.UTF_8);
        assertTrue(index, index.contains("/mybook/mybook_en_part2.xml.gz</loc>"));
    }

    @Test
    public void withIcMappingTheSitemapsUseTheInfocenterUrlsOfUrlmapping() throws Exception {
        FileUtils.deleteDirectory(sitemaps);
        // No icmapping line, so the command runs with its default; the locs then use the book's
        // infocenter base from the URL mapping, and infocenter.properties maps the book to that
        // base with a trailing '*'.
        enable("");
        run.run();
        String en = gunzip(new File(sitemaps, "mybook/mybook_en.xml.gz"));
        assertTrue(en, en.contains("<loc>http://www.example.com/infocenter/mybook/v1r0/topic/"
                + "com.example.mybook.doc/topics/settings.html?lang=en</loc>"));
        String mapping = FileUtils.readFileToString(new File(sitemaps, "infocenter.properties"), StandardCharsets.UTF_8);
        assertTrue(mapping, mapping.contains("mybook = http://www.example.com/infocenter/mybook/v1r0/*"));
    }
}
