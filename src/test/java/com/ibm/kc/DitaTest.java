/*
 * Checks DITA support against a running server: single topics transformed to HTML on request, a
 * zipped DITA book pre-built into an HTML zip under ditacache and served from it, a DITA map read
 * as the TOC with its topics indexed for search, anchorref handling, and cleanup of the cache when
 * a transform fails. Several checks poll with KCServer.await because building, indexing and
 * installing happen after the server has started.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class DitaTest {

    private static final String DOC = "ditabook/com.example.dita.doc/";

    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
    }

    private static KCServer.Response html(String path) throws Exception {
        KCServer.Response page = KCServer.get("/api/content/" + path);
        assertEquals(200, page.status);
        assertEquals("text/html", page.header("Content-Type"));
        // Every DITA topic must come back as HTML, whatever its source extension.
        return page;
    }

    @Test
    public void aDitaTopicWithOrWithoutDoctypeIsServedAsHtml() throws Exception {
        // no DOCTYPE
        String mill = html(DOC + "topics/mill.dita").body;
        assertTrue(mill, mill.contains("<title>The windmill</title>"));
        // the head KC puts into every topic
        assertTrue(mill, mill.contains("<meta name='DC.subject' content='ditabook'/>"));

        // a task DOCTYPE, whose DTDs come from the DITA resource jar; transformed on the fly, with task labels
        String sails = html(DOC + "topics/sails.dita").body;
        assertTrue(sails, sails.contains("<title>Setting the sails</title>"));
        assertTrue(sails, sails.contains("Procedure"));
    }

    @Test
    public void aBookThatIsAZipOfDitaGetsItsHtmlZipInTheDitaCacheAndIsServedFromIt() throws Exception {
        final File cache = new File(KCServer.home(), "ditacache/ditazip.zip");
        assertTrue(KCServer.await(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Opening the zip inside the callable makes a missing or half-written file count
                // as not ready instead of failing the test, and try-with-resources closes it on
                // each poll.
                try (ZipFile zip = new ZipFile(cache)) {
                    return zip.getEntry("topics/grain.html") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        // The request names the .dita source while the cache entry is grain.html.
        String grain = html("ditazip/topics/grain.dita").body;
        assertTrue(grain, grain.contains("<title>Grinding grain</title>"));
        // the pre-built page: DditaPreBuilder asks for no task labels, the on-the-fly HtmlTransformer does
        assertFalse(grain, grain.contains("Procedure"));
    }

    @Test
    public void aDitaMapIsTheTocAndTheTopicsItListsAreSearchedByTitle() throws Exception {
        JsonArray root = KCServer.get("/api/toc/fragment/ditabook/toc").json().getAsJsonArray("items");
        // The map has a single top-level topic, mill, with sails as its first child.
        assertEquals(1, root.size());
        JsonObject mill = root.get(0).getAsJsonObject();
        assertEquals(DOC + "topics/mill.dita", mill.get("href").getAsString());
        assertEquals("The windmill", mill.get("title").getAsString());
        // the title of a topic with a DOCTYPE, read through the DTDs' class attributes
        JsonObject sails = mill.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(DOC + "topics/sails.dita", sails.get("href").getAsString());
        assertEquals("Setting the sails", sails.get("title").getAsString());

        // Indexing runs in the background, so the search is polled for up to thirty seconds until
        // exactly one hit is found, the sails topic.
        assertTrue(KCServer.await(30000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return KCServer.get("/api/search?query=miller").json().get("total").getAsInt() == 1;
            }
        }));
        JsonObject hit = KCServer.get("/api/search?query=miller").json().getAsJsonArray("items").get(0).getAsJsonObject();
        // The hit's id is the topic's href, and its desc is text taken from the topic.
        assertEquals(DOC + "topics/sails.dita", hit.get("id").getAsString());
        assertEquals("Setting the sails", hit.get("title").getAsString());
        assertEquals("The miller sets the sails each morning.", hit.get("desc").getAsString());
    }

    @Test
    public void anAnchorrefToAnAnchorOfItsOwnMapBringsItsTopicsIntoTheMap() throws Exception {
        JsonArray items = KCServer.get("/api/toc/fragment/" + DOC + "anchors.ditamap").json().getAsJsonArray("items");
        // The middle of the three items is the anchorref itself, kept with its #parts href, and
        // the topic it brings in follows right after it.
        assertEquals(3, items.size());
        JsonObject anchorref = items.get(1).getAsJsonObject();
        assertEquals("#parts", anchorref.get("href").getAsString());
        JsonObject sails = items.get(2).getAsJsonObject();
        assertEquals(DOC + "topics/sails.dita", sails.get("href").getAsString());
        assertEquals("Setting the sails", sails.get("title").getAsString());
    }

    @Test
    public void aDitaZipWhoseTransformFailsLeavesNoHtmlZipInTheDitaCache() throws Exception {
        File zip = new File(KCServer.home(), "content/unfinished.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // a topic whose closing tag is missing
            out.putNextEntry(new ZipEntry("topics/unfinished.dita"));
            // No closing tag is written, so the topic cannot be parsed when the zip is
            // transformed.
            out.write("<topic id=\"unfinished\"><title>Unfinished</title>\n".getBytes(StandardCharsets.UTF_8));
        }
        File conf = new File(KCServer.home(), "conf/unfinished.properties");
        // The path is relative to the conf folder and reaches the zip just written into content.
        FileUtils.write(conf, "product=unfinished\npath=../content/unfinished.zip\n", StandardCharsets.UTF_8);
        try {
            // The book still counts as installed even though its transform failed.
            assertTrue(KCServer.await(15000, StartupTest.installed("unfinished", true)));
            // so that the next installation transforms it again
            assertFalse(new File(KCServer.home(), "ditacache/unfinished.zip").exists());
        } finally {
            // Deleting the properties file and waiting for the book to be uninstalled keeps it
            // from being seen by other tests; the delete must succeed for that.
            assertTrue(conf.delete());
            assertTrue(KCServer.await(15000, StartupTest.installed("unfinished", false)));
        }
    }
}
