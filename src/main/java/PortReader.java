import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A custom Ant task to read a property from a configuration.
 */
public class PortReader extends Task {
    /** The configuration file name. */
    private final String FILE_NAME = "port.properties";
    /** The configuration attribute name. */
    private final String ATTR_NAME = "kc.port";

    /** The name of the property to set. */
    private String name;
    /** The default value in case the configuration does not exist. */
    private String defaultPort;
    /** The configuration file path. */
    private String path;

    /**
     * Contructor.
     */
    public PortReader() {
    }

    /**
     * Sets the name of the property to set.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the default value in case the configuration does not exist.
     * @param defaultPort
     */
    public void setDefaultPort(String defaultPort) {
        this.defaultPort = defaultPort;
    }

    /**
     * Sets the configuration file's path.
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * If the configuration file exists, read the configuration.
     * Otherwise, use the default value.
     * @throws org.apache.tools.ant.BuildException
     */
    public void execute() throws BuildException {
        // The default is kept when the file is missing, cannot be read, or has no kc.port entry.
        String value = defaultPort;
        Properties props = new Properties();
        InputStream is = null;
        // With a null path, File(String, String) resolves port.properties against the working
        // directory alone.
        try {
            // if the configuration exists, read it.
            if (new File(path, FILE_NAME).exists()) {
                is = new FileInputStream(new File(path, FILE_NAME));
                props.load(is);
                // An entry in the file replaces the default, even if it is empty.
                value = props.getProperty(ATTR_NAME, value);
            }
        } catch (IOException ioe) {
            // use default port.
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {}
            }
        }
        // The property is set on every path through this method, with the file value or the
        // default.
        getProject().setProperty(name, value);
    }
}
