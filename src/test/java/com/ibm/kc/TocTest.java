/*
 * Tests the table-of-contents API of the running server against the sample books: root and node
 * fragments, tocpath by topic href and by context path, translated titles, unknown books and
 * nodes, linked TOCs, family landing TOCs, and topics listed by another book's TOC. Each test
 * fetches JSON with KCServer.get and flattens the item tree with outline, so that a single
 * assertEquals compares a whole tree as text. The last test writes a conf file and deletes it
 * again, then waits until that book is uninstalled, so the shared server ends in its starting
 * state.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class TocTest {

    /**
     * Path of mybook's doc folder; the hrefs the TOC returns for mybook start with it.
     */
    private static final String DOC = "mybook/com.example.mybook.doc/";

    /**
     * Runs once, before any test; every test then uses the same server and content.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
    }

    /** Each item as id(without its random suffix)|href|title|stub, one a line; nested items indented. */
    private static String outline(JsonArray items, String indent) {
        // Builds one line per item, depth first, so a child's line follows its parent's line and
        // comes before the parent's next sibling.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            // The pattern strips an '@' plus ten uppercase hex digits, and only at the end, so
            // "x/toc.xml/1@0A1B2C3D4E" becomes "x/toc.xml/1". An item without href yields an empty
            // field, and isStub counts only by its presence.
            sb.append(indent).append(item.get("id").getAsString().replaceAll("@[0-9A-F]{10}$", "")).append('|')
                    .append(item.has("href") ? item.get("href").getAsString() : "").append('|')
                    .append(item.get("title").getAsString()).append(item.has("isStub") ? "|stub" : "").append('\n');
            // Each level adds two spaces, so a grandchild is indented four spaces, as in the
            // expected tree of the tocpath test.
            if (item.has("items")) {
                sb.append(outline(item.getAsJsonArray("items"), indent + "  "));
            }
        }
        return sb.toString();
    }

    private static String containment(JsonObject answer) {
        // Strips the id suffix with the same pattern as outline, so the result compares with a
        // plain context path.
        return answer.get("containmentForId").getAsString().replaceAll("@[0-9A-F]{10}$", "");
    }

    @Test
    public void rootFragmentListsTheTopTopicsAndANodeListsItsChildren() throws Exception {
        // Installing is a stub because its children are not in this answer; Introduction has no
        // children, so it is no stub.
        JsonArray root = KCServer.get("/api/toc/fragment/mybook/toc").json().getAsJsonArray("items");
        assertEquals("mybook/com.example.mybook.doc/toc.xml/0|" + DOC + "topics/intro.html|Introduction\n"
                + "mybook/com.example.mybook.doc/toc.xml/1|" + DOC + "topics/install.html|Installing|stub\n", outline(root, ""));

        // the UI asks for a node's children with the node's id as it was given, random suffix and all
        String id = root.get(1).getAsJsonObject().get("id").getAsString();
        // The request path is the raw id, suffix included, appended after /api/toc/fragment/.
        JsonArray children = KCServer.get("/api/toc/fragment/" + id).json().getAsJsonArray("items");
        assertEquals("mybook/com.example.mybook.doc/toc.xml/1-0|" + DOC + "topics/screens.html|Screenshots|stub\n",
                outline(children, ""));
    }

    @Test
    public void tocpathOpensTheTocDownToATopicAndTocpathByIdDownToAContextPath() throws Exception {
        // Only the branch down to the target is opened: Installing and Screenshots carry their
        // children and lose the stub mark, and Introduction stays a plain leaf.
        String opened = "mybook/com.example.mybook.doc/toc.xml/0|" + DOC + "topics/intro.html|Introduction\n"
                + "mybook/com.example.mybook.doc/toc.xml/1|" + DOC + "topics/install.html|Installing\n"
                + "  mybook/com.example.mybook.doc/toc.xml/1-0|" + DOC + "topics/screens.html|Screenshots\n"
                + "    mybook/com.example.mybook.doc/toc.xml/1-0-0|" + DOC + "topics/settings.html|Settings\n";

        JsonObject byHref = KCServer.get("/api/toc/tocpath/" + DOC + "topics/settings.html").json();
        assertEquals(opened, outline(byHref.getAsJsonArray("items"), ""));
        assertEquals("mybook/com.example.mybook.doc/toc.xml/1-0-0", containment(byHref));

        // The context path 1-0 means the first child of the second top item; the answer opens the
        // same tree, but containment stops at that node.
        JsonObject byId = KCServer.get("/api/toc/tocpathById/mybook/toc/1-0").json();
        assertEquals(opened, outline(byId.getAsJsonArray("items"), ""));
        assertEquals("mybook/com.example.mybook.doc/toc.xml/1-0", containment(byId));
    }

    @Test
    public void localeGivesTheTranslatedToc() throws Exception {
        // The locale query parameter selects the German titles of the same TOC.
        JsonArray root = KCServer.get("/api/toc/fragment/mybook/toc?locale=de").json().getAsJsonArray("items");
        assertEquals("Einführung", root.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Installieren", root.get(1).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void anUnknownBookOrNodeHasNoItems() throws Exception {
        // An unknown book and an out-of-range position 7 both answer with an empty items array,
        // not an error status.
        assertEquals(0, KCServer.get("/api/toc/fragment/nobook/toc").json().getAsJsonArray("items").size());
        assertEquals(0, KCServer.get("/api/toc/fragment/mybook/com.example.mybook.doc/toc.xml/7").json()
                .getAsJsonArray("items").size());
    }

    @Test
    public void aLinkedTocTakesItsPlaceInlineAndItsTopicsKeepTheirContextPaths() throws Exception {
        String other = "otherbook/com.example.other.doc/";
        // The linked harbours.xml fills slot 1 of toc.xml: its items keep ids in harbours.xml, and
        // the next top item is still toc.xml/2.
        JsonObject answer = KCServer.get("/api/toc/tocpath/" + other + "topics/moorings.html").json();
        assertEquals(other + "toc.xml/0|" + other + "topics/start.html|Getting started\n"
                + other + "harbours.xml/0|" + other + "topics/harbours.html|Harbours\n"
                + "  " + other + "harbours.xml/0-0|" + other + "topics/moorings.html|Moorings\n"
                + other + "toc.xml/2|" + other + "topics/tides.html|Tide tables\n", outline(answer.getAsJsonArray("items"), ""));
        assertEquals(other + "harbours.xml/0-0", containment(answer));
    }

    @Test
    public void aFamilyTocListsItsInstalledProductsAndShowsAllOfItsOwnContents() throws Exception {
        JsonObject family = KCServer.get("/api/toc/fragment/myfamily/toc").json();
        // A family TOC answers with its landing page in href and lists each installed product as a
        // stub node, plus a node for its own contents.
        assertTrue(family.get("isProductLanding").getAsBoolean());
        assertEquals("myfamily/com.example.family.doc/overview.html", family.get("href").getAsString());
        JsonArray items = family.getAsJsonArray("items");
        assertEquals("mybook/toc|" + DOC + "topics/intro.html|My Book 1.0|stub\n"
                + "myfamily/toc/all/toc|myfamily/com.example.family.doc/overview.html|All family contents|stub\n",
                outline(items, ""));

        // The "all" node opens to the family's own toc.xml.
        String all = items.get(1).getAsJsonObject().get("id").getAsString();
        assertEquals("myfamily/com.example.family.doc/toc.xml/0|myfamily/com.example.family.doc/overview.html|Family overview\n",
                outline(KCServer.get("/api/toc/fragment/" + all).json().getAsJsonArray("items"), ""));
        String book = items.get(0).getAsJsonObject().get("id").getAsString();
        // The product node opens to mybook's two top topics, the same as the root fragment in the
        // first test.
        assertEquals(2, KCServer.get("/api/toc/fragment/" + book).json().getAsJsonArray("items").size());
    }

    @Test
    public void aTopicThatTheTocOfAnotherBookListsIsFoundInThatBookToo() throws Exception {
        File conf = new File(KCServer.home(), "conf/reusebook.properties");
        // Adds reusebook, whose TOC lists buoys.html from otherbook; the server installs it once
        // it notices the file.
        FileUtils.write(conf, "product=reusebook\npath=../content/reusebook\ntoc=doc/toc.xml\n", StandardCharsets.UTF_8);
        try {
            // buoys.html is in otherbook, but only the TOC of reusebook lists it
            assertTrue(KCServer.await(15000, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    String buoys = KCServer.get("/api/content/otherbook/com.example.other.doc/topics/buoys.html").body;
                    return buoys.contains("<meta name='DC.subject' content='otherbook, reusebook'/>")
                            || buoys.contains("<meta name='DC.subject' content='reusebook, otherbook'/>");
                }
            }));
        } finally {
            // Deletes in finally so that reusebook is gone for later tests; the assertion fails if
            // the file could not be removed.
            assertTrue(conf.delete());
        }
        // Deleting the conf file uninstalls reusebook in the background, so the test waits for
        // that before ending.
        assertTrue(KCServer.await(15000, StartupTest.installed("reusebook", false)));
    }
}
