/*
 * Tests what the web application does at startup and while it watches KC_HOME. Starting it
 * installs the test book; a conf properties file that is added or deleted installs or uninstalls a
 * book; an edit to kc.properties reaches KCConfig; and a listener and a file handler registered
 * before KCConfig.connect() still fire afterwards. The repository and the config are read directly
 * in this JVM, while KCServer runs the web application with parent loader priority. The watchers
 * act asynchronously, so every check polls through KCServer.await. Each test restores the files it
 * changed, in finally.
 */
package com.ibm.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.kc.config.FileChangeHandler;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCPropertiesChangeListener;
import com.ibm.kc.content.Repository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {

    /**
     * Taken once, when the class loads, which is before startServer runs. The installed()
     * conditions read it again on each call.
     */
    private static final Repository REPO = Instance.getRepository();

    @BeforeClass
    public static void startServer() throws Exception {
        KCServer.start();
    }

    /**
     * Public, because TaxonomyTest reuses it. It builds an await condition that holds when the
     * installed state equals expected. A book that exists but is not ready counts as not
     * installed.
     */
    public static Callable<Boolean> installed(final String book, final boolean expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (REPO.getBook(book) != null && REPO.getBook(book).isReady()) == expected;
            }
        };
    }

    @Test
    public void startingTheWebApplicationInstallsTheTestBook() {
        assertNotNull(REPO.getBook("mybook"));
        assertTrue(REPO.getBook("mybook").isReady());
    }

    @Test
    public void aBookDroppedIntoConfIsInstalledAndDeletingItUninstallsIt() throws Exception {
        File conf = new File(KCServer.home(), "conf/dropped.properties");
        // Installs the content of mybook a second time, under the key dropped.
        FileUtils.write(conf, "product=dropped\npath=../content/mybook\ntoc=com.example.mybook.doc/toc.xml\n",
                StandardCharsets.UTF_8);
        assertTrue(KCServer.await(15000, installed("dropped", true)));

        assertTrue(conf.delete());
        assertTrue(KCServer.await(15000, installed("dropped", false)));
        // After the wait, the book must be gone from the repository altogether, not merely no
        // longer ready.
        assertNull(REPO.getBook("dropped"));
    }

    @Test
    public void aChangeToKcPropertiesIsPickedUp() throws Exception {
        File props = new File(KCServer.home(), "kc.properties");
        // The original text is kept so the finally block can write it back exactly.
        String original = FileUtils.readFileToString(props, StandardCharsets.UTF_8);
        try {
            // Appends a marker property, so the wait below can tell when the new file contents
            // have been read.
            FileUtils.write(props, original + "test.marker=changed\n", StandardCharsets.UTF_8);
            assertTrue(KCServer.await(15000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "changed".equals(KCConfig.get("test.marker"));
                }
            }));
        } finally {
            // Restores the file even when the wait fails.
            FileUtils.write(props, original, StandardCharsets.UTF_8);
        }
        // Waits until the marker is gone again, so that later tests see the original
        // configuration.
        assertTrue(KCServer.await(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return KCConfig.get("test.marker") == null;
            }
        }));
        // conf.path names a directory called conf, which is where the book properties files in
        // these tests are written.
        assertEquals("conf", new File(KCConfig.get("conf.path")).getName());
    }

    @Test
    public void connectingAgainKeepsTheListenersAndFileHandlers() throws Exception {
        // A concurrent set, because the callbacks arrive from the watcher's threads while the test
        // thread polls.
        final Set<String> heard = ConcurrentHashMap.newKeySet();
        KCPropertiesChangeListener listener = new KCPropertiesChangeListener() {
            @Override
            public void propertyChanged(String property) {
                heard.add(property);
            }

            @Override
            public String[] getKCProperties() {
                // Only this property is reported to the listener.
                return new String[] {"test.reconnect"};
            }
        };
        // The file does not exist yet: creating it should call fileAdded, which records its name.
        final File watched = new File(KCServer.home(), "reconnect.txt");
        FileChangeHandler handler = new FileChangeHandler() {
            @Override
            public File getObservingFile() {
                return watched;
            }

            @Override
            public void fileAdded(File file) {
                heard.add(file.getName());
            }

            @Override
            public void fileModified(File file) {
            }

            @Override
            public void fileDeleted(File file) {
            }
        };
        KCConfig.addKCPropertiesChangeListener(listener);
        KCConfig.addFileChangeHandler(handler);
        // Connecting after registering is the step under test. The notifications below must still
        // reach both the listener and the handler afterwards.
        KCConfig.connect();

        File props = new File(KCServer.home(), "kc.properties");
        String original = FileUtils.readFileToString(props, StandardCharsets.UTF_8);
        try {
            FileUtils.write(props, original + "test.reconnect=yes\n", StandardCharsets.UTF_8);
            FileUtils.write(watched, "added", StandardCharsets.UTF_8);
            assertTrue(KCServer.await(15000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both the property change and the file addition must be heard before the wait
                    // succeeds.
                    return heard.contains("test.reconnect") && heard.contains("reconnect.txt");
                }
            }));
        } finally {
            // Both registrations are removed before the files are restored, so restoring them
            // triggers no callbacks from this test.
            KCConfig.removeKCPropertiesChangeListener(listener);
            KCConfig.removeFileChangeHandler(handler);
            FileUtils.write(props, original, StandardCharsets.UTF_8);
            watched.delete();
        }
    }
}
