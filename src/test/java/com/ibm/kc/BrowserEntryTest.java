/*
 * Checks what the server's entry paths return for each kind of client, told apart by the
 * User-Agent header: a current browser gets the UI page that frames the topic, a crawler gets the
 * topic itself, an old Internet Explorer gets an unsupported page, and the web application's own
 * scripts and styles are served as plain files. The three agent strings are picked to fall into
 * those three kinds.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserEntryTest {

    private static final String UA = "User-Agent";

    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";

    private static final String CRAWLER = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";

    private static final String OLD_IE = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)";

    private static final String INTRO = "/mybook/com.example.mybook.doc/topics/intro.html";

    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
    }

    /** The address of the topic frame of the UI page. */
    private static String frame(KCServer.Response page) {
        // Returns null when the page has no such iframe, which then fails the assertEquals that
        // compares it.
        return StringUtils.substringBetween(page.body, "<iframe id=\"kc-topic\" title=\"Topic\" src=\"", "\"");
    }

    @Test
    public void aBrowserGetsTheUIPageShowingTheTopicInItsLanguage() throws Exception {
        KCServer.Response page = KCServer.get(INTRO, UA, BROWSER);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.startsWith("<!DOCTYPE html>"));
        assertEquals(KCServer.CONTEXT + "/api/content" + INTRO, frame(page));
        assertTrue(page.body, page.body.contains("<script>var kcSettings = {") && page.body.contains("\"feedback\":\"disabled\""));

        String german = frame(KCServer.get(INTRO + "?lang=de", UA, BROWSER));
        // The lang query of the UI page reaches the topic frame as a locale query.
        assertEquals(KCServer.CONTEXT + "/api/content" + INTRO + "?locale=de", german);
        // The frame address starts with the context root, which is stripped because KCServer.get
        // takes a path below it.
        assertTrue(KCServer.get(german.substring(KCServer.CONTEXT.length())).body.contains("<h1>Einführung</h1>"));

        // the context root shows the welcome page
        assertEquals(KCServer.CONTEXT + "/welcome/welcome.html", frame(KCServer.get("/", UA, BROWSER)));
    }

    @Test
    public void aBookRedirectsToItsWelcomeTopicAndDirectContentTypesComeAsThemselves() throws Exception {
        KCServer.Response book = KCServer.get("/mybook/?lang=de", UA, BROWSER);
        assertEquals(302, book.status);
        // endsWith lets the Location header be either absolute or a bare path; the lang query
        // survives the redirect.
        assertTrue(book.header("Location"), book.header("Location").endsWith(KCServer.CONTEXT + INTRO + "?lang=de"));

        // direct.content.filetypes (xml by default) go to /api/content
        KCServer.Response toc = KCServer.get("/mybook/com.example.mybook.doc/toc.xml", UA, BROWSER);
        // A TOC file is answered as XML rather than wrapped in the UI page, even for a browser.
        assertEquals("application/xml", toc.header("Content-Type"));
        assertTrue(toc.body, toc.body.startsWith("<?xml"));
    }

    @Test
    public void aCrawlerGetsTheTopicItselfAndTheWelcomePageAtTheRoot() throws Exception {
        KCServer.Response topic = KCServer.get(INTRO + "?lang=de", UA, CRAWLER);
        assertEquals(200, topic.status);
        // A crawler is given the German topic for the lang query directly, with no UI page around
        // it.
        assertTrue(topic.body, topic.body.contains("<h1>Einführung</h1>"));

        KCServer.Response welcome = KCServer.get("/", UA, CRAWLER);
        assertEquals(200, welcome.status);
        assertTrue(welcome.body, welcome.body.contains("<h1>IBM Knowledge Center</h1>"));
    }

    @Test
    public void anUnsupportedBrowserGetsTheUnsupportedPage() throws Exception {
        KCServer.Response page = KCServer.get(INTRO, UA, OLD_IE);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<h1>This browser is not supported by IBM Knowledge Center.</h1>"));
        // The unsupported page still links to the raw content of the topic that was asked for.
        assertTrue(page.body, page.body.contains("<a href=\"" + KCServer.CONTEXT + "/api/content" + INTRO + "\">Continue anyway</a>"));

        // a crawler that names an old Internet Explorer is a crawler
        assertTrue(KCServer.get(INTRO, UA, OLD_IE + " bingbot/2.0").body.contains("<h1>Introduction</h1>"));
    }

    @Test
    public void theWebApplicationsOwnFilesComeAsTheyAre() throws Exception {
        KCServer.Response script = KCServer.get("/js/kc/globaltopic.js", UA, CRAWLER);
        assertEquals(200, script.status);
        // The script body must equal the source file under src/main/webapp exactly, so nothing is
        // put into it, even for a crawler.
        assertEquals(FileUtils.readFileToString(new File("src/main/webapp/js/kc/globaltopic.js"), StandardCharsets.UTF_8),
                script.body);
        assertEquals("text/css", KCServer.get("/js/kc/themes/css/globaltopic.css", UA, BROWSER).header("Content-Type"));
    }
}
