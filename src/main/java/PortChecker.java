import java.io.IOException;
import java.net.ServerSocket;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A custom Ant task to check a port's availabilty.
 */
public class PortChecker extends Task {
    /** The property name. */
    private String name;
    /** The port to check. */
    private String port;
    
    /**
     * Constructor.
     */
    public PortChecker() {
    }

    /**
     * Sets the property name.
     * @param name the property name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Sets the port to check.
     * @param port
     */
    public void setPort(String port) {
        this.port = port;
    }
    
    /**
     * Sets the named property to a free port.
     * @throws org.apache.tools.ant.BuildException
     */
    public void execute() throws BuildException {
        // The property is set on every run, to the configured port when it is free and otherwise
        // to a port chosen by the operating system.
        getProject().setProperty(name, getFreePort());
    }

    /**
     * Returns the input port or a port that is not in use on the local machine.
     * @return a free port
     */
    private String getFreePort() {
        // return the input port, if available.
        String checkPort = this.port;
        ServerSocket socket = null;
        try {
            // A missing or non-numeric port fails the build here instead of falling back to a free
            // port.
            int portNumber = Integer.parseInt(port);
            // Opening a server socket is the availability test: success means the port was free.
            socket = new ServerSocket(portNumber);
        } catch (NumberFormatException nfe) {
            // if port is not a number, report it and stop ant build.
            System.err.println("Default http port: " + port + " is not a number. " +
                    "Check the configuration in etc/kc_ant.properties");
            throw new BuildException("Number format exception.");
        } catch (IOException ioe) {
            // Port 0 asks the operating system for any free local port; its number is read before
            // the socket is closed.
            try {
                // the given port is taken, attempt to use a different one
                socket = new ServerSocket(0);
                checkPort = String.valueOf(socket.getLocalPort());
            } catch (IOException ioe2) {
                System.err.println("IOException occurred when getting free port or there is no free port available.");
                throw new BuildException(ioe2);
            } 
        } finally {
            // Closing releases the port, so the returned number is only known to be free at the
            // time of the check.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {}
            }
        }

        return checkPort;
    }
}
