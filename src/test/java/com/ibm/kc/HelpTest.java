/*
 * Tests the help endpoints under /api/help/{book}/ of the embedded web application: the table of
 * contents as JSON, a topic as HTML, and phrase search and context help as XML. Every request goes
 * through help(), which sends a GET through the shared KCServer and asserts status 200 and a
 * Content-Type prefix. XML answers then pass through xml(), which writes them again with this
 * JVM's Transformer, so that whole documents can be compared as exact strings. Search scores vary,
 * so they are masked to "S" before comparing. startServer must run before any request.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.Callable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** Eclipse remote help (IEHS) at /api/help/{book}/...; Eclipse sends lang as Locale.toString(). */
public class HelpTest {

    /**
     * The expected context answer for install_dialog, in the form xml() writes it. The markup
     * inside description is escaped, so it is text within one element and not child elements. The
     * queries with and without lang must both give this exact string.
     */
    private static final String INSTALL_DIALOG = "<context id=\"com.example.mybook.doc.install_dialog\" title=\"Install dialog\">"
            + "<description>Choose a &lt;b&gt;target folder&lt;/b&gt;.</description>"
            + "<topic href=\"topics/install.html\" label=\"Installing\"/></context>";

    @BeforeClass
    public static void startServer() throws Exception {
        // start is synchronized and returns at once when a server already exists, so each test
        // class can call it. Only the first call copies the test KC_HOME and boots Jetty.
        KCServer.start();
    }

    /** The XML answer as this JVM writes it (the StAX writer of the web application may quote otherwise). */
    private static String xml(String path) throws Exception {
        String body = help(path, "application/xml").body;
        // newTransformer() without a stylesheet is an identity transform: it parses the body and
        // serialises the same tree again in this JVM's own style.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Without this, the output would begin with an XML declaration, and every assertEquals
        // against a bare element string would fail.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(body)), new StreamResult(out));
        return out.toString();
    }

    /**
     * Shared by all tests: an error page or an answer of the wrong kind fails here, before any
     * body is inspected.
     */
    private static KCServer.Response help(String path, String type) throws Exception {
        KCServer.Response r = KCServer.get("/api/help/" + path);
        assertEquals(200, r.status);
        // startsWith is used because the header may carry a charset parameter after the media
        // type. The header value is the assertion message, so a failure shows the type that
        // actually came back.
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith(type));
        return r;
    }

    @Test
    public void theTocIsTheBooksTocTree() throws Exception {
        // lang takes the Locale.toString() form, en_US with an underscore.
        String toc = help("mybook/toc?lang=en_US", "application/json").body;
        // In the TOC, an href is the book key, then the plugin folder, then the topic path within
        // it.
        assertTrue(toc, toc.contains("\"href\":\"mybook/com.example.mybook.doc/topics/intro.html\",\"title\":\"Introduction\"}"));
        // The closing brace right after the title shows that title is the last field of the
        // Settings entry.
        assertTrue(toc, toc.contains("\"title\":\"Settings\"}"));
    }

    @Test
    public void rtopicAnswersATopicOfTheBook() throws Exception {
        // After rtopic/ comes the plugin folder and the topic path, without the book key, which is
        // already in the path before rtopic.
        String topic = help("mybook/rtopic/com.example.mybook.doc/topics/intro.html?lang=en_US", "text/html").body;
        assertTrue(topic, topic.contains("<title>Introduction</title>"));
        // a file the book does not have goes through SourceNotFoundExceptionMapper
        assertEquals(404, KCServer.get("/api/help/mybook/rtopic/com.example.mybook.doc/topics/missing.html").status);
    }

    @Test
    public void aPhraseSearchIndexesTheBookAndAnswersItsHitsOnlyAsSearchHits() throws Exception {
        // otherbook has a lighthouse too; the href is relative to the book, '/'-prefixed for a locale
        String hits = xml("mybook/search?phrase=lighthouse&lang=en_US");
        // The hit href leaves out the book key and starts with '/' because lang was given (compare
        // the test without lang). The regex covers scores such as 0.53 or 1.2E-4.
        assertEquals("<searchHits><hit href=\"/com.example.mybook.doc/topics/intro.html\" label=\"Introduction\" score=\"S\">"
                + "<summary>What My Book covers.</summary></hit></searchHits>", hits.replaceAll("score=\"[0-9.E-]+\"", "score=\"S\""));
        // An empty phrase is not an error: it gives 200 and an empty searchHits element.
        assertEquals("<searchHits/>", xml("mybook/search?phrase=&lang=en_US"));
    }

    @Test
    public void aSearchWithoutLangAfterASearchOfAllBooksAnswersTheBooksOwnTopic() throws Exception {
        // /api/search numbers the documents of all books; the book's own searcher numbers them otherwise
        assertTrue(KCServer.await(30000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The match-all query *:* with size 20 lists the topics of every book. Once
                // moorings.html shows up, the shared index has numbered the other book's
                // documents, which is the state this test needs before it asks the book's own
                // searcher.
                return KCServer.get("/api/search?query=*:*&size=20").body.contains("topics/moorings.html");
            }
        }));
        // Without lang, the href has no leading '/'. The assertion with lang expects one.
        assertEquals("<searchHits><hit href=\"com.example.other.doc/topics/moorings.html\" label=\"Moorings\" score=\"S\">"
                + "<summary>Where to moor.</summary></hit></searchHits>",
                xml("otherbook/search?phrase=pontoons").replaceAll("score=\"[0-9.E-]+\"", "score=\"S\""));
    }

    @Test
    public void aContextIdAnswersItsContextHelpFromContextsXml() throws Exception {
        // The same context comes back with and without lang.
        assertEquals(INSTALL_DIALOG, xml("mybook/context?id=com.example.mybook.doc.install_dialog&lang=en_US"));
        assertEquals(INSTALL_DIALOG, xml("mybook/context?id=com.example.mybook.doc.install_dialog"));
    }

    @Test
    public void anUnknownContextIdOrBookGetsTheEmptyContext() throws Exception {
        // The id without its plugin prefix matches nothing. The answer is still 200, since help()
        // asserts that, with an empty context element.
        assertEquals("<context/>", xml("mybook/context?id=install_dialog&lang=en_US"));
        // An unknown book also gets the empty context, not an error status.
        assertEquals("<context/>", xml("nobook/context?id=com.example.mybook.doc.install_dialog"));
    }
}
