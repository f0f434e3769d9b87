/*
 * Checks the branding API and the branding book against a running server: the brand JSON for the
 * default and German locales, the logo served from the installed branding book, and an empty brand
 * when kc.properties points branding.path at a folder that is not there. One test edits
 * kc.properties while the server runs and then restores it, waiting each time until the
 * configuration shows the new value.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.content.Repository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrandingTest {

    private static final Repository REPO = Instance.getRepository();

    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
    }

    private static JsonElement json(String text) {
        // Gson parses leniently here, so expected values can use single quotes and unquoted names;
        // JsonElement equality is structural, with object keys in any order but array items in
        // order.
        return JsonParser.parseString(text);
    }

    private static JsonElement branding(String query) throws Exception {
        KCServer.Response r = KCServer.get("/api/branding" + query);
        assertEquals(200, r.status);
        assertTrue(r.header("Content-Type").startsWith("application/json"));
        return json(r.body);
    }

    @Test
    public void theBrandingIsReadFromTheBundleOfTheLocaleAndItsFolderIsInstalledAsTheBookBranding() throws Exception {
        assertEquals(json("{title:'Example Documentation', favIcon:'favicon.ico',"
                + " welcomePath:'mybook/com.example.mybook.doc/topics/intro.html',"
                + " helpPath:'mybook/com.example.mybook.doc/topics/install.html',"
                + " header:{title:'Example Docs', logo:'logo.png', backgroundColor:'#003366'},"
                + " navigation:{toc:'show', searchResults:'hide'},"
                + " footer:{backgroundColor:'#eeeeee', links:["
                + "{title:'Example Inc.', href:'https://www.example.com'},"
                + "{title:'Terms of use', href:'https://www.example.com/terms'},"
                + "{title:'Contact', href:'https://www.example.com/contact'}]}}"), branding(""));
        assertEquals("Beispieldokumentation", branding("?locale=de").getAsJsonObject().get("title").getAsString());

        // the logo it names is served from the book branding
        assertTrue(KCServer.await(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The book may not be installed yet, so the null check has to come before isReady.
                return REPO.getBook("branding") != null && REPO.getBook("branding").isReady();
            }
        }));
        assertEquals(200, KCServer.get("/api/content/branding/logo.png").status);
    }

    /** Brands are cached per locale for good, so this uses a locale that no other test asks for. */
    @Test
    public void withoutABrandingFolderTheBrandIsEmpty() throws Exception {
        File props = new File(KCServer.home(), "kc.properties");
        String original = FileUtils.readFileToString(props, StandardCharsets.UTF_8);
        try {
            // The restore in finally puts the file back even when an assertion fails, so later
            // tests see the original branding path.
            FileUtils.write(props, original.replace("branding.path=branding", "branding.path=nobranding"),
                    StandardCharsets.UTF_8);
            assertTrue(KCServer.await(15000, brandingPathEndsWith("nobranding")));
            assertEquals(json("{}"), branding("?locale=fi"));
        } finally {
            FileUtils.write(props, original, StandardCharsets.UTF_8);
        }
        // Waiting for a path ending in /branding rather than just branding matters, since
        // nobranding also ends with branding.
        assertTrue(KCServer.await(15000, brandingPathEndsWith("/branding")));
    }

    private static Callable<Boolean> brandingPathEndsWith(final String end) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Backslashes are turned into slashes so the check also works with Windows paths.
                return KCConfig.get("branding.path").replace('\\', '/').endsWith(end);
            }
        };
    }
}
