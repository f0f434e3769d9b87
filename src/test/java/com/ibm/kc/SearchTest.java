/*
 * Tests the JSON search API /api/search against the books of the test KC_HOME, which are indexed
 * in the background. The class setup starts the shared server and polls through found() until an
 * English and a German query return exactly the expected ids. Each test then calls search(), which
 * asserts 200 and JSON. Hits are compared through ids(), which sorts and joins the hit ids, and
 * paging fields through paging(), which flattens them into one string. The last test writes and
 * then deletes a conf file, to show that a book is indexed and dropped while the server runs.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest {

    /**
     * A hit id is the book key, then the plugin folder, then the topic path.
     */
    private static final String INTRO = "mybook/com.example.mybook.doc/topics/intro.html";
    private static final String START = "otherbook/com.example.other.doc/topics/start.html";

    /** The books are indexed in the background once installed: wait for both books and the German topics. */
    @BeforeClass
    public static void startServerAndAwaitTheIndex() throws Exception {
        KCServer.start();
        // found() compares the sorted, comma-joined ids, so the expected string must already be in
        // sorted order: "mybook/…" sorts before "otherbook/…".
        assertTrue(KCServer.await(30000, found("query=lighthouse", INTRO + "," + START)));
        // The German topic lies under nl/de in the book, and its id keeps that path.
        assertTrue(KCServer.await(30000, found("query=Laterne&locale=de", "mybook/com.example.mybook.doc/nl/de/topics/install.html")));
    }

    private static JsonObject search(String params) throws Exception {
        KCServer.Response r = KCServer.get("/api/search?" + params);
        assertEquals(200, r.status);
        // Only a prefix is checked, since a charset parameter may follow the media type.
        assertTrue(r.header("Content-Type").startsWith("application/json"));
        return r.json();
    }

    /** The ids of the hits, sorted and comma-separated (hits of equal score come in no fixed order). */
    private static String ids(JsonObject... results) {
        // The TreeSet sorts the ids and also merges an id that appears in more than one result,
        // such as on two pages.
        Set<String> ids = new TreeSet<String>();
        for (JsonObject result : results) {
            for (JsonElement item : result.getAsJsonArray("items")) {
                ids.add(item.getAsJsonObject().get("id").getAsString());
            }
        }
        // With no hits at all this gives the empty string, which the locale test relies on.
        return StringUtils.join(ids, ",");
    }

    /**
     * Builds a condition for KCServer.await. A failed assertion inside search() throws out of
     * await instead of being retried.
     */
    private static Callable<Boolean> found(final String params, final String ids) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The match must be exact, so a missing hit or an extra one keeps the condition
                // false and await keeps polling.
                return ids.equals(ids(search(params)));
            }
        };
    }

    /**
     * A field that is absent from the result shows up as "null" in the string, so the comparison
     * still fails clearly.
     */
    private static String paging(JsonObject result) {
        return "total=" + result.get("total") + " count=" + result.get("count") + " start=" + result.get("start")
                + " next=" + result.get("next") + " previous=" + result.get("previous");
    }

    @Test
    public void aWordOfOneTopicFindsThatTopicWithItsTitleHrefDescriptionAndBook() throws Exception {
        JsonObject result = search("query=foghorn");
        // next and previous are -1 when there is no further page in that direction.
        assertEquals("total=1 count=1 start=0 next=-1 previous=-1", paging(result));
        // indexing is false here because the setup already waited for the index.
        assertFalse(result.get("indexing").getAsBoolean());
        JsonObject hit = result.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("mybook/com.example.mybook.doc/topics/settings.html", hit.get("id").getAsString());
        assertEquals("mybook/com.example.mybook.doc/topics/settings.html", hit.get("href").getAsString());
        assertEquals("Settings", hit.get("title").getAsString());
        assertEquals("The settings of the lighthouse.", hit.get("desc").getAsString());
        // foundIn names each book the hit belongs to, by key and by title with its version.
        assertEquals("[{\"key\":\"mybook\",\"title\":\"My Book 1.0\"}]", hit.get("foundIn").toString());
    }

    @Test
    public void aWordOfBothBooksFindsBothAndAScopeKeepsItsBooksOnly() throws Exception {
        assertEquals(INTRO + "," + START, ids(search("query=lighthouse")));
        // scope takes a book key and keeps only that book's hits.
        assertEquals(START, ids(search("query=lighthouse&scope=otherbook")));
        // a product family stands for its books
        assertEquals(INTRO, ids(search("query=lighthouse&scope=myfamily")));
    }

    @Test
    public void startAndSizePageThroughTheHits() throws Exception {
        JsonObject first = search("query=lighthouse&size=1");
        // With total=2 and size=1, the first page starts at 0. next is 1, the start of the
        // following page, and previous is -1.
        assertEquals("total=2 count=1 start=0 next=1 previous=-1", paging(first));
        JsonObject second = search("query=lighthouse&size=1&start=1");
        // The second page starts at 1. next is -1 because 1+1 reaches the total of 2, and previous
        // is 0.
        assertEquals("total=2 count=1 start=1 next=-1 previous=0", paging(second));
        assertEquals(INTRO + "," + START, ids(first, second));
    }

    @Test
    public void aBlankQueryGivesTheEmptyResult() throws Exception {
        // A blank query and a request with no query at all (only a scope) must both give the empty
        // result.
        for (String params : new String[] { "query=", "scope=mybook" }) {
            JsonObject result = search(params);
            assertEquals("total=0 count=0 start=0 next=-1 previous=-1", paging(result));
            assertEquals(0, result.getAsJsonArray("items").size());
        }
    }

    @Test
    public void localeDeSearchesTheGermanTopicsAndTheHrefNamesTheLanguage() throws Exception {
        JsonObject hit = search("query=Laterne&locale=de").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Installieren", hit.get("title").getAsString());
        // The href drops the nl/de folder that the id keeps, and names the language with cLang=de
        // instead.
        assertEquals("mybook/com.example.mybook.doc/topics/install.html?cLang=de", hit.get("href").getAsString());
        // Without a locale, the German word finds nothing, and the English word finds nothing in
        // German: each locale searches only its own topics.
        assertEquals("", ids(search("query=Laterne")));
        assertEquals("", ids(search("query=lantern&locale=de")));
    }

    @Test
    public void aBookIsFoundOnceInstalledAndNoLongerOnceRemovedFromConf() throws Exception {
        File conf = new File(KCServer.home(), "conf/harbourbook.properties");
        // Adds a second book under the key harbourbook, over the same content as otherbook, so the
        // same topic becomes findable twice.
        FileUtils.write(conf, "product=harbourbook\npath=../content/otherbook\ntoc=com.example.other.doc/toc.xml\n",
                StandardCharsets.UTF_8);
        try {
            // Both copies must be found before the file is deleted. That they are shows that a
            // conf file dropped in at run time is picked up and indexed.
            assertTrue(KCServer.await(30000, found("query=pontoons", "harbourbook/com.example.other.doc/topics/moorings.html,"
                    + "otherbook/com.example.other.doc/topics/moorings.html")));
        } finally {
            // The delete sits in finally, so a timeout does not leave the extra book behind for
            // other tests.
            assertTrue(conf.delete());
        }
        // After the delete, only the otherbook copy may remain.
        assertTrue(KCServer.await(30000, found("query=pontoons", "otherbook/com.example.other.doc/topics/moorings.html")));
    }
}
