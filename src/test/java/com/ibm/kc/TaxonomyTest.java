/*
 * Tests /api/taxonomy, the product tree built from KC_taxonomy.ditamap and the installed books,
 * and /api/taxonomy/facets. tree() polls until the answer is 200 with items. titles() flattens a
 * tree into id=title entries, with children in brackets, so that one string compares the whole
 * structure and its order. Tests that edit the taxonomy file or remove a conf file restore it in
 * finally. They then wait through titleIs until the last top-level entry is "otherbook=Other Book
 * 2.0" again, so later tests see the original tree.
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

public class TaxonomyTest {

    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
    }

    /** The product tree is built in the background: the first answers may be empty. */
    private static JsonArray tree(final String query) throws Exception {
        // A one-element array lets the anonymous Callable hand back the last answer, since it can
        // only use final locals.
        final JsonObject[] answer = new JsonObject[1];
        assertTrue(KCServer.await(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                KCServer.Response response = KCServer.get("/api/taxonomy" + query);
                // Any status other than 200 counts as not built yet and is polled again, as is a
                // 200 without items.
                answer[0] = response.status == 200 ? response.json() : null;
                return answer[0] != null && answer[0].has("items");
            }
        }));
        // When await succeeded, this holds the answer from the final poll, which had items.
        return answer[0].getAsJsonArray("items");
    }

    private static String titles(JsonArray items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            // Each recursive call has its own builder, so commas go only between siblings. A
            // family with one child gives "myfamily=My Family[mybook=My Book 1.0]".
            sb.append(sb.length() > 0 ? "," : "").append(item.get("id").getAsString()).append('=')
                    .append(item.get("title").getAsString());
            if (item.has("items")) {
                sb.append('[').append(titles(item.getAsJsonArray("items"))).append(']');
            }
        }
        return sb.toString();
    }

    @Test
    public void treeListsTheInstalledBooksOfTheTaxonomyAndNestsAFamilysInstalledChildren() throws Exception {
        // Books in the taxonomy appear in the tree only when they are installed, and a family
        // lists only its installed children.
        JsonArray items = tree("");
        // untaxed is installed but not in the taxonomy; ghostbook is in the taxonomy but not installed
        assertEquals("myfamily=My Family[mybook=My Book 1.0],millfamily=The Mills[ditabook=Windmill Book],"
                + "otherbook=Other Book 2.0", titles(items));
        JsonObject family = items.get(0).getAsJsonObject();
        // A family is flagged as a product landing. Its href points to the family's overview,
        // while the child book's href is the book's intro topic.
        assertTrue(family.get("isProductLanding").getAsBoolean());
        assertEquals("myfamily/com.example.family.doc/overview.html", family.get("href").getAsString());
        assertEquals("mybook/com.example.mybook.doc/topics/intro.html",
                family.getAsJsonArray("items").get(0).getAsJsonObject().get("href").getAsString());
    }

    @Test
    public void treeTitlesAreLocalised() throws Exception {
        // With locale=de, titles that have a German translation change, and the others keep their
        // English text.
        assertEquals("myfamily=Meine Familie[mybook=Mein Buch 1.0],millfamily=The Mills[ditabook=Windmill Book],"
                + "otherbook=Anderes Buch 2.0", titles(tree("?locale=de")));
    }

    @Test
    public void facetsAreTheTaskTypeAndOperatingSystemSubjectsSortedByName() throws Exception {
        // The facets are requested directly, without polling, and are expected to be ready by now.
        // Each facet key holds its subjects sorted by name: Configure before Installieren.
        JsonObject facets = KCServer.get("/api/taxonomy/facets?locale=de").json();
        assertEquals("configure=Configure,install=Installieren", titles(facets.getAsJsonObject("task").getAsJsonArray("items")));
        assertEquals("concept=Concept,reference=Reference", titles(facets.getAsJsonObject("type").getAsJsonArray("items")));
        assertEquals("linux=Linux,windows=Windows", titles(facets.getAsJsonObject("os").getAsJsonArray("items")));
    }

    @Test
    public void aBookRemovedFromConfLeavesTheTreeAndComesBackWithItsFile() throws Exception {
        // Waits first, because an earlier test may have only just restored the taxonomy file or a
        // conf file.
        assertTrue(KCServer.await(15000, titleIs("Other Book 2.0")));
        File conf = new File(KCServer.home(), "conf/otherbook.properties");
        // Saved as bytes, so that the file is written back exactly.
        byte[] settings = FileUtils.readFileToByteArray(conf);
        try {
            assertTrue(conf.delete());
            // The book is first uninstalled, then the tree must drop it. tree() polls as well, so
            // both waits can retry.
            assertTrue(KCServer.await(15000, StartupTest.installed("otherbook", false)));
            assertTrue(KCServer.await(15000, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return !titles(tree("")).contains("otherbook");
                }
            }));
        } finally {
            // Writing the file back reinstalls the book, and the wait below expects it to return
            // to the tree.
            FileUtils.writeByteArrayToFile(conf, settings);
        }
        assertTrue(KCServer.await(15000, titleIs("Other Book 2.0")));
    }

    @Test
    public void editingTheTaxonomyFileChangesTheAnswer() throws Exception {
        File file = new File(KCServer.home(), "KC_taxonomy.ditamap");
        String original = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            // Changing the title in the file lets the wait tell when the edited taxonomy has been
            // reloaded.
            FileUtils.write(file, original.replace("Other Book 2.0", "Other Book 3.0"), StandardCharsets.UTF_8);
            assertTrue(KCServer.await(15000, titleIs("Other Book 3.0")));
        } finally {
            FileUtils.write(file, original, StandardCharsets.UTF_8);
        }
        assertTrue(KCServer.await(15000, titleIs("Other Book 2.0")));
    }

    @Test
    public void aFacetThatNamesItsSubjectByKeyrefLoads() throws Exception {
        File file = new File(KCServer.home(), "KC_taxonomy.ditamap");
        String original = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            // Adds an enumeration for the platform attribute whose subject is named by keyref
            // rather than by keys. The title change acts as a marker: once "Other Book 3.0"
            // appears, the file with the keyref has loaded.
            FileUtils.write(file, original.replace("Other Book 2.0", "Other Book 3.0").replace("</subjectScheme>",
                    "<enumerationdef><attributedef name=\"platform\"/><subjectdef keyref=\"operatingsystem\"/></enumerationdef>"
                    + "</subjectScheme>"), StandardCharsets.UTF_8);
            assertTrue(KCServer.await(15000, titleIs("Other Book 3.0")));
        } finally {
            FileUtils.write(file, original, StandardCharsets.UTF_8);
        }
        assertTrue(KCServer.await(15000, titleIs("Other Book 2.0")));
    }

    @Test
    public void aTaxonomyWithoutProductsIsNotFoundWithItsMessage() throws Exception {
        File file = new File(KCServer.home(), "KC_taxonomy.ditamap");
        String original = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            // A scheme with only a type enumeration and no products at all.
            FileUtils.write(file, "<subjectScheme><enumerationdef><attributedef name=\"type\"/>"
                    + "<subjectdef keys=\"type\" navtitle=\"Types\"/></enumerationdef></subjectScheme>", StandardCharsets.UTF_8);
            assertTrue(KCServer.await(15000, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The reload is asynchronous, so the 404 is polled for.
                    return KCServer.get("/api/taxonomy").status == 404;
                }
            }));
            KCServer.Response answer = KCServer.get("/api/taxonomy");
            // The 404 carries a fixed HTML message, with the Content-Type exactly as given.
            assertEquals("text/html;charset=utf-8", answer.header("Content-Type"));
            assertEquals("The requested resource was not found.", answer.body);
        } finally {
            FileUtils.write(file, original, StandardCharsets.UTF_8);
        }
        // After the restore, the tree has to come back with its original last entry.
        assertTrue(KCServer.await(15000, titleIs("Other Book 2.0")));
    }

    /**
     * endsWith works because otherbook is the last top-level entry and has no children, so its
     * title ends the flattened string.
     */
    private static Callable<Boolean> titleIs(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return titles(tree("")).endsWith("otherbook=" + title);
            }
        };
    }
}
