/*
 * Exercises the content API of a running server: a topic served as HTML with extra head content
 * put in front of its own, other files with their MIME types, conditional requests, welcome-topic
 * and moved-topic redirects, translations with fallback, error answers, a file without an
 * extension through the help API, and a TOC title that falls back to the topic id. Most tests
 * compare exact bodies or headers, so the expected strings follow the sample books the server
 * holds.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContentTest {

    /**
     * Location headers carry the context root, so expected redirect targets start with this.
     */
    private static final String API = KCServer.CONTEXT + "/api/content/";

    private static final String INTRO = "mybook/com.example.mybook.doc/topics/intro.html";

    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
    }

    @Test
    public void aTopicIsHtmlWithTheInjectedHeadAndCachingHeaders() throws Exception {
        KCServer.Response topic = KCServer.get("/api/content/" + INTRO);
        assertEquals(200, topic.status);
        assertEquals("text/html", topic.header("Content-Type"));
        // Only the text ahead of the page's own charset meta is kept, so the checks below apply to
        // what was put into the head before the page's original head content.
        String head = topic.body.substring(0, topic.body.indexOf("<meta charset"));
        // The PageMap sits in an HTML comment right after the head start tag; its first attributes
        // are the book key mybook and the language en.
        assertTrue(head, head.startsWith("<!DOCTYPE html>\n<html lang=\"en\"><head>\n<!--\n<PageMap>\n<DataObject type=\"kc\">\n"
                + "<Attribute name=\"s\" value=\"mybook\"/>\n<Attribute name=\"l\" value=\"en\"/>\n"));
        assertTrue(head, head.contains("<meta name='DC.subject' content='mybook'/>"));
        assertTrue(head, head.contains("href='" + KCServer.CONTEXT + "/js/kc/themes/css/globaltopic.css'"));
        assertTrue(head, head.contains("src='" + KCServer.CONTEXT + "/js/kc/globaltopic.js'"));
        // The page's own title, description and body follow the added part unchanged.
        assertTrue(topic.body.endsWith("<title>Introduction</title>\n<meta name=\"description\" content=\"What My Book covers.\">\n"
                + "<meta name=\"DC.Date.Modified\" content=\"2024-01-15\">\n</head>\n<body><h1>Introduction</h1>"
                + "<p>Welcome to the lighthouse manual. Continue with <a href=\"install.html\">Installing</a>.</p></body></html>\n"));
        // 43200 seconds is twelve hours; must-revalidate makes the client check again once that
        // has passed.
        assertEquals("must-revalidate, max-age=43200", topic.header("Cache-Control"));
        assertNotNull(topic.header("ETag"));

        // a page without a head passes unchanged
        assertEquals("<p>A fragment without a head.</p>\n",
                KCServer.get("/api/content/mybook/com.example.mybook.doc/topics/fragment.html").body);
    }

    @Test
    public void anyOtherFileHasTheContentTypeOfMimeTypes() throws Exception {
        KCServer.Response image = KCServer.get("/api/content/mybook/com.example.mybook.doc/images/screen.png");
        assertEquals(200, image.status);
        assertEquals("image/png", image.header("Content-Type"));
        // The body is read as text, so the first byte of the PNG signature, which is not valid
        // UTF-8, comes back as the replacement character.
        assertTrue(image.body.startsWith("\uFFFDPNG"));
    }

    @Test
    public void aTopicTheClientHoldsIsNotModified() throws Exception {
        KCServer.Response topic = KCServer.get("/api/content/" + INTRO);
        String etag = topic.header("ETag");
        String lastModified = topic.header("Last-Modified");
        // A matching ETag together with a matching date gives 304, and so does the date alone when
        // no ETag is sent.
        assertEquals(304, KCServer.get("/api/content/" + INTRO, "If-None-Match", etag, "If-Modified-Since", lastModified).status);
        assertEquals(304, KCServer.get("/api/content/" + INTRO, "If-Modified-Since", lastModified).status);
        // A differing ETag outweighs a matching date, so the full topic is sent; a date older than
        // the topic also gets the full topic.
        assertEquals(200, KCServer.get("/api/content/" + INTRO, "If-None-Match", "other", "If-Modified-Since", lastModified).status);
        assertEquals(200, KCServer.get("/api/content/" + INTRO, "If-Modified-Since", "Thu, 01 Jan 1998 00:00:00 GMT").status);
    }

    @Test
    public void aBookRedirectsToItsWelcomeTopic() throws Exception {
        // A book asked for with a query locale goes to its welcome topic with the locale kept as a
        // query.
        assertRedirect(API + INTRO + "?locale=de", "/api/content/mybook?locale=de");
        // A locale prefix in the path stays in the path of the target.
        assertRedirect(API + "nl/de/" + INTRO, "/api/content/nl/de/mybook");
        // a product family's welcome topic is its landing page
        assertRedirect(API + "myfamily/com.example.family.doc/overview.html?locale=en", "/api/content/myfamily");
    }

    @Test
    public void aFamilyWithoutLandingPageHasTheGenericWelcomePageWithItsTitle() throws Exception {
        KCServer.Response welcome = KCServer.get("/api/content/millfamily/welcome");
        assertEquals(200, welcome.status);
        // The generic page shows the family's title and links back to the context root.
        assertTrue(welcome.body, welcome.body.contains("<h1>The Mills</h1>"));
        assertTrue(welcome.body, welcome.body.contains("<a href=\"" + KCServer.CONTEXT + "\">"));
    }

    @Test
    public void theLocaleGivesTheTranslatedTopic() throws Exception {
        assertTrue(KCServer.get("/api/content/" + INTRO + "?locale=de").body.contains("<h1>Einführung</h1>"));
        // the locale in the path is a UI locale, mapped through META-INF/languagemap.properties
        assertTrue(KCServer.get("/api/content/nl/de-de/" + INTRO).body.contains("<h1>Einführung</h1>"));
        // a topic without a translation falls back to the original
        assertTrue(KCServer.get("/api/content/nl/de/mybook/com.example.mybook.doc/topics/settings.html").body
                .contains("<h1>Settings</h1>"));
    }

    @Test
    public void movedTopicsRedirect() throws Exception {
        // redirect.properties of the book: a plain key, and a regular expression whose group fills {0}
        assertRedirect(API + INTRO + "?locale=en", "/api/content/mybook/start");
        assertRedirect(API + "mybook/com.example.mybook.doc/topics/install.html?locale=de",
                "/api/content/mybook/com.example.mybook.doc/old/install.html?locale=de");
        // the old key of a product, from the taxonomy
        assertRedirect(API + "otherbook/com.example.other.doc/topics/start.html?locale=en",
                "/api/content/oldbook/com.example.other.doc/topics/start.html");
        // the topic path of an old key stays a path of this site
        assertRedirect(API + "otherbook/https://example.com/page.html?locale=en",
                "/api/content/oldbook/https:%2F%2Fexample.com/page.html");
    }

    @Test
    public void errorsComeWithTheirStatusAndMessage() throws Exception {
        KCServer.Response missing = KCServer.get("/api/content/mybook/com.example.mybook.doc/topics/missing.html");
        assertEquals(404, missing.status);
        assertTrue(missing.body, missing.body.contains("topic_not_found_exception"));
        // Both a book that does not exist and the untaxed book give 404 here, though the help API
        // further down serves a file of untaxed.
        assertEquals(404, KCServer.get("/api/content/nobook").status);
        assertEquals(404, KCServer.get("/api/content/untaxed").status);
        KCServer.Response forbidden = KCServer.get("/api/content/mybook/com.example.mybook.doc/topics/data.bin");
        // A .bin file inside a book is refused rather than served.
        assertEquals(403, forbidden.status);
        assertTrue(forbidden.body, forbidden.body.contains("forbidden_exception"));
    }

    @Test
    public void aFileWithoutAnExtensionIsServed() throws Exception {
        // Eclipse remote help serves any file of a book
        KCServer.Response readme = KCServer.get("/api/help/untaxed/rtopic/doc/README");
        assertEquals(200, readme.status);
        assertEquals("The untaxed book in plain text.\n", readme.body);
    }

    private static void assertRedirect(String location, String path) throws Exception {
        // The expected Location comes first and the path to request second; the answer must be
        // exactly a 302.
        KCServer.Response answer = KCServer.get(path);
        assertEquals(302, answer.status);
        assertEquals(location, answer.header("Location"));
    }

    @Test
    public void aDitaTitleOfSeveralPhrasesIsNoJsonInTheToc() throws Exception {
        // the title cannot be read as one value, so the topic's id stands for it
        JsonObject mill = KCServer.get("/api/toc/fragment/ditabook/toc").json().getAsJsonArray("items").get(0).getAsJsonObject();
        // The second child of the first top-level entry is the topic whose title has several
        // phrases.
        JsonObject brake = mill.getAsJsonArray("items").get(1).getAsJsonObject();
        assertEquals("ditabook/com.example.dita.doc/topics/brake.dita", brake.get("href").getAsString());
        assertEquals("brake", brake.get("title").getAsString());
    }
}
