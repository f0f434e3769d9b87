/*
 * Drives two Ant tasks through a shared Ant project: the port reader, which sets a property from a
 * port.properties file or else a default, and the port checker, which sets a property to the given
 * port or to another one when that port is taken. Each helper configures one task, runs execute
 * and reads the result back from the project's properties, so the tests check only what lands in
 * those properties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Project project = new Project();

    private String readPort(File path) {
        PortReader reader = new PortReader();
        reader.setProject(project);
        reader.setName("kc.http.port");
        reader.setDefaultPort("9080");
        reader.setPath(path.getAbsolutePath());
        reader.execute();
        return project.getProperty("kc.http.port");
    }

    private String checkPort(String port) {
        PortChecker checker = new PortChecker();
        checker.setProject(project);
        checker.setName("kc.checked.port");
        checker.setPort(port);
        checker.execute();
        return project.getProperty("kc.checked.port");
    }

    @Test
    public void readerTakesThePortFromPortPropertiesElseItsDefault() throws IOException {
        // The temporary root holds no port.properties yet, so the default of 9080 comes back.
        assertEquals("9080", readPort(folder.getRoot()));

        Properties props = new Properties();
        props.setProperty("kc.port", "9191");
        File dir = folder.newFolder("conf");
        try (OutputStream out = new FileOutputStream(new File(dir, "port.properties"))) {
            props.store(out, null);
        }
        assertEquals("9191", readPort(dir));

        // a port.properties without kc.port keeps the default
        File other = folder.newFolder("other");
        new File(other, "port.properties").createNewFile();
        assertEquals("9080", readPort(other));
    }

    @Test
    public void checkerKeepsAFreePortAndReplacesATakenOne() throws IOException {
        int free;
        // Binding port 0 yields a port the system chose; closing the socket at once leaves that
        // port free for the checker to keep.
        try (ServerSocket probe = new ServerSocket(0)) {
            free = probe.getLocalPort();
        }
        assertEquals(String.valueOf(free), checkPort(String.valueOf(free)));

        try (ServerSocket taken = new ServerSocket(0)) {
            String port = checkPort(String.valueOf(taken.getLocalPort()));
            assertNotEquals(String.valueOf(taken.getLocalPort()), port);
            // Binding the returned port proves the checker picked one that is actually free.
            new ServerSocket(Integer.parseInt(port)).close();
        }
    }

    @Test(expected = BuildException.class)
    public void checkerFailsOnAPortThatIsNotANumber() {
        checkPort("http");
    }
}
