package com.ibm.kc.config;

import com.ibm.common.core.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static access to the settings in kc.properties, plus a single polling monitor that passes file
 * changes to registered handlers. The settings are first read when this class is initialised.
 */
public class KCConfig {

    private static final String CHAR_SLASH = "/";

    /**
     * Observers of the running monitor, by handler. Entries are added only while a monitor exists;
     * insertion order is kept, so connect() re-adds handlers in their original order.
     */
    private static Map<FileChangeHandler, FileAlterationObserver> fileAlterationObservers = new LinkedHashMap<FileChangeHandler, FileAlterationObserver>();

    // the file change handlers that disconnect() removed and the kc.properties listeners that it dropped, which connect() adds again
    private static Set<FileChangeHandler> disconnectedHandlers = Collections.emptySet();

    private static List<KCPropertiesChangeListener> disconnectedListeners = Collections.emptyList();

    public static final String KC_CONF = "kc.properties";

    public static final String KC_HOME = "KC_HOME";

    private static final KCPropertiesFileChangeHandler KC_PROPERTIES_CHANGE_HANDLER = new KCPropertiesFileChangeHandler();

    private static final Logger LOG = LoggerFactory.getLogger(KCConfig.class);

    /**
     * Null while not connected; addFileChangeHandler then does a single check instead of
     * registering the observer.
     */
    private static FileAlterationMonitor monitor = null;

    private static final String PATH_PROPERTY = ".path";

    /**
     * Must stay declared above the static initialiser, which fills it through loadProperties(). A
     * reload replaces all values, so values given to set() last only until then.
     */
    private static final Properties PROPERTIES = new Properties();

    /**
     * Once non-blank, getKCHome returns this and no longer reads the environment or system
     * properties.
     */
    private static String KC_HOME_PATH = null;

    // holds all the properties defined as fields in KCProperties that should be exposed to KCUI
    private static Set<Property> KCUIExposedPropertyFields = null;

    static {
        // Initialize the KC properties from kc.properties
        loadProperties();

        // determine exposedProperties from all the fields in KCProperties
        KCUIExposedPropertyFields = new HashSet<Property>();
        // Collects the KCProperties constants marked for KCUI once, at class initialisation.
        for (Field f : KCProperties.class.getDeclaredFields()) {
            // Only annotated fields whose declared type is a non-generic Property or subclass are
            // read; get(null) reads them as static fields.
            if (f.getAnnotation(ExposeToKCUI.class) != null && f.getGenericType() instanceof Class && Property.class.isAssignableFrom((Class<?>)f.getGenericType())) {
                try {
                    Property property = (Property)f.get(null);
                    KCUIExposedPropertyFields.add(property);
                } catch (IllegalArgumentException e) {
                    // should not happen as long as we check the type in the if
                } catch (IllegalAccessException e) {
                    // pfff, nothing to do then
                }
            }
        }
    }

    /**
     * A null handler, or one with no observing file, is ignored. Each callback is wrapped so that
     * an exception from the handler is logged and does not end the monitor thread.
     */
    public static void addFileChangeHandler(final FileChangeHandler handler) {
        FileAlterationObserver observer = createFileAlterationObserver(handler);
        if (observer == null) {
            return;
        }

        observer.addListener(new FileAlterationListenerAdaptor() {
            @Override
            public void onFileChange(File file) {
                try {
                    handler.fileModified(file);
                } catch (Throwable e) {
                    LOG.error("Error caught in fileModifed handler for file: {}", file.getAbsolutePath(), e);
                }
            }

            @Override
            public void onFileCreate(File file) {
                try {
                    handler.fileAdded(file);
                } catch (Throwable e) {
                    LOG.error("Error caught in fileAdded handler for file: {}", file.getAbsolutePath(), e);
                }
            }

            @Override
            public void onFileDelete(File file) {
                try {
                    handler.fileDeleted(file);
                } catch (Throwable e) {
                    LOG.error("Error caught in fileDeleted handler for file: {}", file.getAbsolutePath(), e);
                }
            }
        });

        if (monitor != null) {
            fileAlterationObservers.put(handler, observer);
            // The monitor initialises observers only in start(), so one added after start()
            // reports files already present as created on its first poll.
            monitor.addObserver(observer);
        } else {
            // Not connected: the uninitialised observer reports each existing matching file to
            // fileAdded in this single check, then is dropped, so later changes go unseen.
            observer.checkAndNotify();
        }
    }

    public final static void addKCPropertiesChangeListener(KCPropertiesChangeListener listener) {
        KC_PROPERTIES_CHANGE_HANDLER.addChangeListener(listener);
    }

    /**
     * Fails with a RuntimeException when KC_HOME, from the environment or the system property, is
     * unset, missing or not a directory.
     */
    public final static void checkKCHome() throws RuntimeException {
        // Check whether environment variable KC_HOME is defined
        String kcHome = getKCHome();
        if (kcHome == null) {
            throw new RuntimeException("Variable KC_HOME is not defined.");
        }
        LOG.info("Find variable KC_HOME: {}", kcHome);

        File path = new File(kcHome);
        if (!path.exists()) {
            throw new RuntimeException("KC_HOME " + path + " does not exist.");
        }

        if (!path.isDirectory()) {
            throw new RuntimeException("KC_HOME " + path + " is not a directory.");
        }
    }

    /**
     * Restarts monitoring: handlers and kc.properties listeners saved by the last disconnect() are
     * registered again on a new monitor.
     */
    public static void connect() {
        // Always disconnect first
        if (monitor != null) {
            disconnect();
        }
        // Runs even when no monitor was running, so listeners saved by an earlier disconnect() are
        // restored.
        for (KCPropertiesChangeListener listener : disconnectedListeners) {
            KC_PROPERTIES_CHANGE_HANDLER.addChangeListener(listener);
        }

        LOG.info("Connecting KC file change monitor");

        // The interval of the file monitor
        int monitorInterval = getAsInt(KCProperties.KC_MONITOR_INTERVAL);
        // A negative interval turns monitoring off; monitor stays null, and handlers added later
        // get only a single check. The setting is in seconds, e.g. 5 gives a 5000 ms poll, and 0
        // polls without pause.
        if (monitorInterval >= 0) {
            // Observers of a previous monitor must not stay mapped once a new monitor replaces it.
            fileAlterationObservers.clear();

            // Create the file monitor
            monitor = new FileAlterationMonitor(monitorInterval * 1000);
            monitor.setThreadFactory(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "KC File Change Monitor");
                    // Daemon, so the monitor thread does not keep the JVM running.
                    thread.setDaemon(true);
                    thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread thread, Throwable throwable) {
                            LOG.error("Uncaught exception occurred in thread {}", thread.getName(), throwable);
                            LOG.info("Restarting KC file change monitor");
                            // Restarts with the same handlers, since disconnect() saves them for
                            // connect().
                            disconnect();
                            connect();
                        }
                    });
                    return thread;
                }
            });

            // kc.properties is watched first; the loop skips its handler, because adding it twice
            // would give the monitor two observers while the map keeps only the second.
            try {
                // Monitor the kc.properties
                addFileChangeHandler(KC_PROPERTIES_CHANGE_HANDLER);
                for (FileChangeHandler handler : disconnectedHandlers) {
                    if (handler != KC_PROPERTIES_CHANGE_HANDLER) {
                        addFileChangeHandler(handler);
                    }
                }

                monitor.start();
            } catch (Exception e) {
                // Only logged; monitor stays set, so handlers added later are still stored for it.
                LOG.warn("Error monitoring kc.properties", e);
            }
        }
    }

    /**
     * Observers watch directories: a directory is watched as a whole, and a file through its
     * parent with a name filter. A file that does not exist yet is still watched, so its creation
     * reaches fileAdded.
     */
    private static FileAlterationObserver createFileAlterationObserver(FileChangeHandler handler) {
        if (handler == null) {
            return null;
        }

        File observingFile = handler.getObservingFile();
        if (observingFile == null) {
            return null;
        }

        if (!observingFile.exists()) {
            LOG.warn("Monitoring file {} does not exist.", observingFile.getAbsolutePath());
        }

        if (observingFile.isDirectory()) {
            return new FileAlterationObserver(observingFile);
        }

        File parent = observingFile.getParentFile();
        return new FileAlterationObserver(parent, FileFilterUtils.nameFileFilter(observingFile.getName()));
    }

    /**
     * Stops monitoring but keeps the handlers and listeners for connect() to restore; does nothing
     * when not connected.
     */
    public static void disconnect() {
        if (monitor != null) {
            try {
                LOG.info("Disconnecting KC file change monitor");

                // Remove all observers, iterating over a copy since removal modifies the map, which connect() adds again
                disconnectedHandlers = Collections.unmodifiableSet(new LinkedHashSet<FileChangeHandler>(fileAlterationObservers.keySet()));
                for (FileChangeHandler handler : disconnectedHandlers) {
                    removeFileChangeHandler(handler);
                }

                // Listeners are removed so they do not fire while disconnected, and are kept for
                // connect().
                disconnectedListeners = KC_PROPERTIES_CHANGE_HANDLER.removeAllChangeListeners();

                // Stop file monitor
                monitor.stop();
            } catch (Exception e) {
                LOG.error("Error stopping file monitoring", e);
            } finally {
                // Cleared even when stopping fails, so the next connect() builds a fresh monitor.
                monitor = null;
            }
        }
    }

    /**
     * Return the configuration value as a string for the specified {@link Property}.
     * 
     * This method will first check the definition for the property name from {@link Properties}. If not found, it will return the default defined in {@link Property#DEFAULT} if any.
     * 
     * @param property
     *            A {@link Property} which represents a property key-value pair in the configuration file
     * @return The value of the specified setting as a string
     */
    public final static String get(Property property) {
        // A null property gives null rather than a default.
        if (property != null) {
            return get(property.NAME, property.DEFAULT);
        } else {
            return null;
        }
    }

    /**
     * Return the configuration value as a string for the specified name.
     * 
     * In this version of the method, if the name is not found, the default value will be null.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @return The value of the specified setting as a string
     */
    public final static String get(String name) {
        return get(name, null);
    }

    /**
     * Return the configuration value as a string for the specified name. If the name is not found, it will use the specified default value.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @param defaultValue
     *            The default value to use when the name is not found
     * @return The value of the specified setting as a string
     */
    public final static String get(String name, String defaultValue) {
        if (name == null) {
            return null;
        }

        // The default also goes through trimming and path resolution below.
        String value = PROPERTIES.getProperty(name, defaultValue);
        if (value != null) {
            value = value.trim();
        }
        // Values of .path keys are comma-separated lists, and each entry becomes an absolute,
        // normalised path. With KC_HOME /opt/kc, "books, /data/x" gives "/opt/kc/books,/data/x".
        if (name != null && name.endsWith(PATH_PROPERTY) && value != null) {
            StringBuilder sb = new StringBuilder();
            String[] values = value.split(",");
            for (String path : values) {
                path = path.trim();
                File file = new File(path);
                // A leading slash counts as absolute even where File.isAbsolute() needs a drive
                // letter. Without KC_HOME, relative entries resolve against the working directory.
                if (!file.isAbsolute() && !path.startsWith(CHAR_SLASH) && !Strings.isBlank(getKCHome())) {
                    path = getKCHome() + CHAR_SLASH + path;
                }
                path = FilenameUtils.normalize(new File(path).getAbsolutePath());
                sb.append(",").append(path);
            }
            // Drops the comma added before the first entry.
            value = sb.substring(1, sb.length());
        }

        return value;
    }

    /**
     * Return the configuration value as a boolean for the specified {@link Property}.
     * 
     * This method will check the definition in {@link Properties} and if not found will use the default {@link Property#DEFAULT} in the {@link Property} object
     * 
     * @param property
     *            A {@link Property} representing a property key-value pair in the configuration file
     * @return The Value of the specified setting as a boolean
     */
    public final static boolean getAsBoolean(Property property) {
        try {
            boolean defaultValue = Boolean.parseBoolean(property.DEFAULT);
            return getAsBoolean(property.NAME, defaultValue);
        } catch (Exception e) {
            return getAsBoolean(property.NAME);
        }
    }

    /**
     * Return the configuration value as a boolean for the specified name.
     * 
     * In this version of the method, if the name is not found, the default value is false.
     * 
     * This method will check the definition in {@link Properties} and if not found assume it is false.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @return The Value of the specified setting as a boolean
     */
    public final static boolean getAsBoolean(String name) {
        return getAsBoolean(name, false);
    }

    /**
     * Return the configuration value as a boolean for the specified name.
     * 
     * This method will check the definition in {@link Properties} and if not found it will return specified default value.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @param defaultValue
     *            The default value of the configuration setting, used when the name is not found
     * @return The Value of the specified setting as a boolean
     */
    public final static boolean getAsBoolean(String name, boolean defaultValue) {
        String stringValue = get(name);
        // Anything other than "true" in any case reads as false, e.g. "yes"; a non-blank
        // configured value always overrides the default.
        if (!Strings.isBlank(stringValue)) {
            try {
                return Boolean.parseBoolean(stringValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Return the configuration value as a double for the specified {@link Property}.
     * 
     * This method will check the definition in {@link Properties} and if not found will use the default {@link Property#DEFAULT} in the {@link Property} object
     * 
     * @param property
     *            A {@link Property} representing a property key-value pair in the configuration file
     * @return The Value of the specified setting as a double
     */
    public final static double getAsDouble(Property property) {
        try {
            // A null or non-numeric DEFAULT falls back to 0.0.
            double defaultValue = Double.parseDouble(property.DEFAULT);
            return getAsDouble(property.NAME, defaultValue);
        } catch (Exception e) {
            return getAsDouble(property.NAME);
        }
    }

    /**
     * Return the configuration value as a double for the specified name.
     * 
     * In this version of the method, if the name is not found, the default value is 0.0.
     * 
     * This method will check the definition in {@link Properties} and if not found it will return 0.0.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @return The value of the specified setting as a double
     */
    public final static double getAsDouble(String name) {
        return getAsDouble(name, 0.0);
    }

    /**
     * Return the configuration value as a double for the specified name.
     * 
     * This method will check the definition in {@link Properties} and if not found it will return the specified default value.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @param defaultValue
     *            The default value of the configuration setting, used when the name is not found
     * @return The value of the specified setting as a double
     */
    public final static double getAsDouble(String name, double defaultValue) {
        String stringValue = get(name);
        if (!Strings.isBlank(stringValue)) {
            try {
                return Double.parseDouble(stringValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Return the configuration value as a File for the specified Property.
     * 
     * This method will check the definition in {@link Properties} and if not found it will return null.
     * 
     * @param property
     *            The Property of the configuration setting to load
     * @return The value of the specified setting as a File
     */
    public final static File getAsFile(Property property) {
        // A blank or missing value gives null rather than a File for the working directory.
        String value = get(property);
        if (Strings.isNotBlank(value)) {
            return new File(value);
        }
        return null;
    }

    /**
     * Return the configuration value as a float for the specified {@link Property}.
     * 
     * This method will check the definition in {@link Properties} and if not found will use the default {@link Property#DEFAULT} in the {@link Property} object
     * 
     * @param property
     *            A {@link Property} representing a property key-value pair in the configuration file
     * @return The Value of the specified setting as a float
     */
    public final static float getAsFloat(Property property) {
        try {
            // A null or non-numeric DEFAULT falls back to 0.0F.
            float defaultValue = Float.parseFloat(property.DEFAULT);
            return getAsFloat(property.NAME, defaultValue);
        } catch (Exception e) {
            return getAsFloat(property.NAME);
        }
    }

    /**
     * Return the configuration value as a float for the specified name.
     * 
     * In this version of the method, if the name is not found, the default value is 0.0F.
     * 
     * This method will check the definition in {@link Properties} and if not found it will return 0.0F.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @return The value of the specified setting as a float
     */
    public final static float getAsFloat(String name) {
        return getAsFloat(name, 0.0F);
    }

    /**
     * Return the configuration value as a float for the specified name.
     * 
     * This method will check the definition in {@link Properties} and if not found it will return the specified default value.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @param defaultValue
     *            The default value of the configuration setting, used when the name is not found
     * @return The value of the specified setting as a float
     */
    public final static float getAsFloat(String name, float defaultValue) {
        String stringValue = get(name);
        if (!Strings.isBlank(stringValue)) {
            try {
                return Float.parseFloat(stringValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Return the configuration value as an integer for the specified {@link Property}.
     * 
     * This method will check the definition in {@link Properties} and if not found will use the default {@link Property#DEFAULT} in the {@link Property} object
     * 
     * @param property
     *            A {@link Property} representing a property key-value pair in the configuration file
     * @return The Value of the specified setting as an integer
     */
    public final static int getAsInt(Property property) {
        try {
            // A null or non-numeric DEFAULT falls back to 0; Integer.parseInt(null) also throws
            // NumberFormatException.
            int defaultValue = Integer.parseInt(property.DEFAULT);
            return getAsInt(property.NAME, defaultValue);
        } catch (NumberFormatException e) {
            return getAsInt(property.NAME);
        }
    }

    /**
     * Return the configuration value as an integer for the specified name.
     * 
     * In this version of the method, if the name is not found, the default value is 0.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @return The Value of the specified setting as an integer
     */
    public final static int getAsInt(String name) {
        return getAsInt(name, 0);
    }

    /**
     * Return the configuration value as an integer for the specified name. If the name is not found, it will use the specified default value.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @param defaultValue
     *            The default value of the configuration setting, used when the name is not found
     * @return The Value of the specified setting as an integer
     */
    public final static int getAsInt(String name, int defaultValue) {
        String stringValue = get(name);
        // Values are trimmed by get(), so " 5 " reads as 5; a value that still fails to parse,
        // such as "5s", gives the default.
        if (!Strings.isBlank(stringValue)) {
            try {
                return Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Return the configuration value as a long for the specified {@link Property}.
     * 
     * This method will check the definition in {@link Properties} and if not found will use the default {@link Property#DEFAULT} in the {@link Property} object
     * 
     * @param property
     *            A {@link Property} representing a property key-value pair in the configuration file
     * @return The Value of the specified setting as a long
     */
    public final static long getAsLong(Property property) {
        try {
            // A null or non-numeric DEFAULT falls back to 0L.
            long defaultValue = Long.parseLong(property.DEFAULT);
            return getAsLong(property.NAME, defaultValue);
        } catch (NumberFormatException e) {
            return getAsLong(property.NAME);
        }
    }

    /**
     * Return the configuration value as a long for the specified name.
     * 
     * In this version of the method, if the name is not found, the default value is 0L.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @return The Value of the specified setting as a long
     */
    public final static long getAsLong(String name) {
        return getAsLong(name, 0L);
    }

    /**
     * Return the configuration value as a long for the specified name. If the name is not found, it will use the specified default value.
     * 
     * @param name
     *            The name of the configuration setting to load
     * @param defaultValue
     *            The default value of the configuration setting, used when the name is not found
     * @return The Value of the specified setting as a long
     */
    public final static long getAsLong(String name, long defaultValue) {
        String stringValue = get(name);
        if (!Strings.isBlank(stringValue)) {
            try {
                return Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The environment variable wins over the system property. The first non-blank result is
     * normalised and cached through setKCHome, which also reloads kc.properties; a blank result is
     * returned as is and not cached.
     */
    public final static String getKCHome() {
        if (StringUtils.isNotBlank(KC_HOME_PATH)) {
            return KC_HOME_PATH;
        }

        String kcHome = null;
        if (System.getenv(KC_HOME) != null) {
            kcHome = System.getenv(KC_HOME);
        } else {
            kcHome = System.getProperty(KC_HOME, null);
        }

        if (!Strings.isBlank(kcHome)) {
            kcHome = FilenameUtils.normalize(kcHome);
            setKCHome(kcHome);
        }

        return kcHome;
    }

    public final static boolean isEnabled(Property property) {
        return getAsBoolean(property);
    }

    public final static boolean isEnabled(String name) {
        return getAsBoolean(name);
    }

    /**
     * Load KC properties file.
     * 
     * The kc.properties file is loaded from KC_HOME if it is defined, otherwise from the current working directory.
     * 
     */
    public static final void loadProperties() {
        String confPath = null;
        // While KC_HOME is not cached, getKCHome goes through setKCHome, which runs this method
        // once more, so the file is read twice.
        String kcHome = getKCHome();
        if (kcHome != null) {
            // Adding the slash only when missing makes "/opt/kc" and "/opt/kc/" name the same
            // file.
            if (!kcHome.endsWith(CHAR_SLASH)) {
                kcHome += CHAR_SLASH;
            }
            confPath = kcHome + KC_CONF;
            loadProperties(confPath);
        } else {
            confPath = KC_CONF;
            loadProperties(confPath);
        }

    }

    public static final void loadProperties(String path) {
        // Normalize the file path
        path = FilenameUtils.normalize(path);
        File file = new File(path);
        // A missing file leaves the current properties untouched.
        if (file.exists()) {
            try {
                // Clear all the properties so we don't merge them
                PROPERTIES.clear();

                // Load the properties from the file
                try (FileInputStream in = new FileInputStream(file)) {
                    // An IOException while loading leaves the properties cleared or partly read.
                    PROPERTIES.load(in);
                }

                // A top-level "path" key is copied to TAXONOMY_PATH after each load. It gets no
                // path resolution, since "path" does not end with ".path", and set() notifies
                // listeners if the stored value changes.
                String taxoPath = get("path");
                if (Strings.isNotBlank(taxoPath)) {
                    // Update the path to the taxonomy config file
                    set(KCProperties.TAXONOMY_PATH, taxoPath);
                }
            } catch (FileNotFoundException e) {
                LOG.error("KC configuration file not found: " + file.getAbsolutePath(), e);
            } catch (IOException e) {
                LOG.error("Error loading KC configuration file: " + file.getAbsolutePath(), e);
            }
        }
    }

    public static void removeFileChangeHandler(FileChangeHandler handler) {
        // Does nothing when not connected or when the handler has no observer.
        if (monitor != null && fileAlterationObservers.containsKey(handler)) {
            FileAlterationObserver observer = fileAlterationObservers.get(handler);
            monitor.removeObserver(observer);
            fileAlterationObservers.remove(handler);
        }
    }

    public final static void removeKCPropertiesChangeListener(KCPropertiesChangeListener listener) {
        KC_PROPERTIES_CHANGE_HANDLER.removeChangeListener(listener);
    }

    public final static void set(Property property, boolean value) {
        set(property.NAME, value);
    }

    public final static void set(Property property, double value) {
        set(property.NAME, value);
    }

    public final static void set(Property property, float value) {
        set(property.NAME, value);
    }

    public final static void set(Property property, int value) {
        set(property.NAME, value);
    }

    public final static void set(Property property, long value) {
        set(property.NAME, value);
    }

    public final static void set(Property property, String value) {
        set(property.NAME, value);
    }

    /**
     * A missing key reads as false, so storing false for it notifies no listener. Unlike the
     * numeric setters, this one does not catch exceptions.
     */
    public final static void set(String name, boolean value) {
        boolean oldValue = getAsBoolean(name);
        PROPERTIES.setProperty(name, Boolean.toString(value));

        // Notify the listeners
        if (oldValue != value) {
            KC_PROPERTIES_CHANGE_HANDLER.notifyListeners(name);
        }
    }

    public final static void set(String name, double value) {
        // The old value is read with default 0, so storing 0 for a missing key notifies no
        // listener. Any exception, including one from a listener, is logged instead of thrown.
        try {
            double oldValue = getAsDouble(name);
            PROPERTIES.setProperty(name, Double.toString(value));

            // Notify the listeners
            if (oldValue != value) {
                KC_PROPERTIES_CHANGE_HANDLER.notifyListeners(name);
            }

        } catch (Exception e) {
            LOG.error("Error setting property " + name + " with double value " + value);
        }
    }

    public final static void set(String name, float value) {
        try {
            // Same rules as the double setter, with default 0.0F.
            float oldValue = getAsFloat(name);
            PROPERTIES.setProperty(name, Float.toString(value));

            // Notify the listeners
            if (oldValue != value) {
                KC_PROPERTIES_CHANGE_HANDLER.notifyListeners(name);
            }
        } catch (Exception e) {
            LOG.error("Error setting property " + name + " with float value " + value);
        }
    }

    public final static void set(String name, int value) {
        try {
            // Same rules as the double setter, with default 0.
            int oldValue = getAsInt(name);
            PROPERTIES.setProperty(name, Integer.toString(value));

            // Notify the listeners
            if (oldValue != value) {
                KC_PROPERTIES_CHANGE_HANDLER.notifyListeners(name);
            }
        } catch (Exception e) {
            LOG.error("Error setting property " + name + " with int value " + value);
        }
    }

    public final static void set(String name, long value) {
        try {
            // Same rules as the double setter, with default 0L.
            long oldValue = getAsLong(name);
            PROPERTIES.setProperty(name, Long.toString(value));

            // Notify the listeners
            if (oldValue != value) {
                KC_PROPERTIES_CHANGE_HANDLER.notifyListeners(name);
            }
        } catch (Exception e) {
            LOG.error("Error setting property " + name + " with long value " + value);
        }
    }

    public final static void set(String name, String value) {
        // Listeners are notified only when the new value differs from what get() returned before
        // it.
        String oldValue = get(name);
        PROPERTIES.setProperty(name, value);

        // Notify the listeners
        if ((oldValue == null && value != null) || (oldValue != null && value == null) || (value != null && !value.equals(oldValue))) {
            KC_PROPERTIES_CHANGE_HANDLER.notifyListeners(name);
        }
    }

    /**
     * A blank value is stored as given, so getKCHome reads the environment again on its next call.
     * The reload replaces all properties without notifying change listeners, apart from any
     * TAXONOMY_PATH update.
     */
    public final static void setKCHome(String value) {
        if (StringUtils.isNotBlank(value)) {
            value = FilenameUtils.normalize(value);
        }
        KC_HOME_PATH = value;
        loadProperties();
    }

    /**
     * Get KC properties that are defined as fields in {@link KCProperties} and marked with {@link ExposeToKCUI} so that they can be exported to the KCUI page
     * 
     * @return Map of {@link Property#NAME} -> current value as defined in the <kcHome>/kc.properties file
     */
    public static Map<String, String> getKCUIExposedProperties() {
        // Built fresh on each call from the current values, with defaults and path resolution
        // applied, so edits to the returned map change nothing.
        Map<String, String> result = new HashMap<String, String>();

        for (Property property : KCUIExposedPropertyFields) {
            String name = property.NAME;
            String value = get(property);
            result.put(name, value);
        }

        return result;
    }
}
