package com.ibm.kc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test fixture: the real web application (src/main/webapp with its web.xml) in an embedded Jetty
 * on a free port, over a copy of the test KC_HOME (src/test/resources/kchome). It starts once per
 * test run and is shared by the tests.
 */
public final class KCServer {

    public static final String CONTEXT = "/support/knowledgecenter";

    private static Server server;

    private static File home;

    private static int port;

    private static long started;

    /** The answer to one request. */
    public static final class Response {
        public final int status;
        public final HttpURLConnection connection;
        public final String body;

        Response(HttpURLConnection connection, int status, String body) {
            this.connection = connection;
            this.status = status;
            this.body = body;
        }

        public String header(String name) {
            return connection.getHeaderField(name);
        }

        public JsonObject json() {
            return new JsonParser().parse(body).getAsJsonObject();
        }
    }

    public static synchronized void start() throws Exception {
        // Every test class calls start(). Only the first call builds the server, so all classes
        // share one server and one KC_HOME copy. synchronized stops two concurrent first calls
        // from both building it.
        if (server != null) {
            return;
        }
        home = Files.createTempDirectory("kchome").toFile();
        FileUtils.copyDirectory(new File("src/test/resources/kchome"), home);
        // Set before server.start() so the web application starts on the temporary copy. Tests
        // then edit files under home() while src/test/resources stays untouched.
        System.setProperty("KC_HOME", home.getAbsolutePath());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", CONTEXT);
        // The web application uses classes from the test classpath first, so tests that read
        // Instance or KCConfig directly see the same static state the web application fills.
        webapp.setParentLoaderPriority(true);
        // If the web application fails to initialise, start() fails with it, so no test runs
        // against an unavailable context.
        webapp.setThrowUnavailableOnStartupException(true);
        // JSP (the UI pages), as jetty:run has it
        webapp.addBean(new ServletContextHandler.Initializer(webapp, new JettyJasperInitializer()));
        server.setHandler(webapp);
        server.start();
        started = System.currentTimeMillis();
        // No port is set, so the connector binds a free one, and its number is only known after
        // server.start().
        port = connector.getLocalPort();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    server.stop();
                    // Deleted after stop(), so the copy is removed once the server no longer works
                    // on it.
                    FileUtils.deleteQuietly(home);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The copy of the test KC_HOME that the server runs on. */
    public static File home() {
        return home;
    }

    /** When the server had started; its sitemap pre-builder runs one minute later. */
    public static long started() {
        return started;
    }

    /** GET a path below the context root; headers are given as name, value pairs. */
    public static Response get(String path, String... headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + CONTEXT + path).openConnection();
        // Redirects are not followed, so a test sees the 3xx status and its Location header
        // itself.
        conn.setInstanceFollowRedirects(false);
        // Headers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        int status = conn.getResponseCode();
        // getInputStream() throws for 4xx and 5xx, so the error body is read instead.
        // getErrorStream() can be null when there is no body, which gives "".
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            IOUtils.copy(in, body);
            in.close();
        }
        return new Response(conn, status, new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Waits up to the given time for a condition to hold, and says whether it did. */
    public static boolean await(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is polled every 100 ms and is called at least once, even for 0 millis. An
        // exception from it ends the wait and is not retried.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    private KCServer() {
    }
}
