/*
 * Maps file names to MIME types through a shared Properties table keyed by lower-case extension,
 * loaded from the configured mime-types path or, failing that, from the bundled default resource.
 * The single instance is created and registered as a config listener in the static initializer,
 * which also performs the first load. File add, delete and modify events reload the table, and a
 * change of the path property re-registers the file watch before reloading. Every load replaces
 * the static table that get, guess and isDefinedFileType read.
 */
package com.ibm.kc.utils;

import com.ibm.kc.config.FileChangeHandler;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.config.KCPropertiesChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a helper to retrieve a file extension type
 */
public final class MimeTypeHelper implements FileChangeHandler, KCPropertiesChangeListener {

  private static final Logger logger = LoggerFactory.getLogger(MimeTypeHelper.class);

  private MimeTypeHelper() {
  }

  private static MimeTypeHelper INSTANCE = new MimeTypeHelper();
  private static Properties properties;

  private static final String DEFAULT_TYPE = "*/*";

  static {
    // Static initializers run in textual order, so INSTANCE and logger are already assigned here;
    // the listener is registered before the first load.
    KCConfig.addKCPropertiesChangeListener (INSTANCE);
    INSTANCE.loadProperties(getInstance().getObservingFile());

    // Only a configured file is watched for changes; the bundled default is not.
    if (!isDefaultFileUsed()) {
      KCConfig.addFileChangeHandler (INSTANCE);
    }
  }

  public static MimeTypeHelper getInstance() {
    return INSTANCE;
  }

  @Override
  public void fileAdded(final File file) {
    logger.info("MimeTypes file added: '{}'", file.getAbsolutePath());
    getInstance().loadProperties(file);
  }

  @Override
  public void fileDeleted(final File file) {
    logger.info("MimeTypes file removed: '{}'", file.getAbsolutePath());
    // After a deletion the configured path no longer names a regular file, so getObservingFile
    // falls back to the default file.
    getInstance().loadProperties(getObservingFile());
  }

  @Override
  public void fileModified(final File file) {
    logger.info("MimeTypes file modified: '{}'", file.getAbsolutePath());
    getInstance().loadProperties(file);
  }

  @Override
  public File getObservingFile() {
    File file = KCConfig.getAsFile (KCProperties.MIME_TYPES_PATH);
    if (file == null || !file.isFile()) {
      file = getDefaultFile();
    }
    return file;
  }

  protected static File getDefaultFile() {
    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    final URL defaultFileUrl = classLoader.getResource(KCProperties.MIME_TYPES_PATH.DEFAULT);
    if (defaultFileUrl != null) {
      try {
        final URI defaultFileUri = defaultFileUrl.toURI();
        return new File(defaultFileUri);
      } catch (URISyntaxException e) {
        logger.error("URISyntaxException", e);
      } catch (IllegalArgumentException e) {
        return null; // not a file but an entry of an archive, which loadProperties reads from the classpath
      }
    }
    logger.error("Unexpected error: Problem to load default file");
    return null;
  }

  @Override
  public String[] getKCProperties() {
    return new String[]{KCProperties.MIME_TYPES_PATH.NAME};
  }

  @Override
  public void propertyChanged(final String property) {
    if (KCProperties.MIME_TYPES_PATH.NAME.equals(property)) {
      logger.info("KCProperties property: '{}' changed", KCProperties.MIME_TYPES_PATH.NAME);

      // The handler is always removed first so that adding it again never leaves it registered
      // twice.
      KCConfig.removeFileChangeHandler (INSTANCE);
      if (!isDefaultFileUsed()) {
        KCConfig.addFileChangeHandler (INSTANCE);
        logger.info("FileChangeHandler of file: '{}' added", getObservingFile().getAbsolutePath());
      }

      getInstance().loadProperties(getObservingFile());
    }
  }


  protected void loadProperties(final File file) {
    InputStream is = null;
    // without a file, the default mime types in an archive on the classpath
    final URL url = file == null ? Thread.currentThread().getContextClassLoader().getResource(KCProperties.MIME_TYPES_PATH.DEFAULT) : null;

    // A non-null file that is not a regular file leaves the current table untouched and only logs
    // an error.
    if ((file != null && file.isFile()) || url != null) {
      try {
        is = url != null ? url.openStream() : new FileInputStream(file);
        // The table is replaced before reading, so each load starts from an empty table.
        properties = new Properties();
        properties.load(is);
        logger.info("MimeTypes loaded from file: '{}'", url != null ? url : file.getAbsolutePath());
      }
      catch (FileNotFoundException e) {
        logger.error("MimeTypes file not found: '{}'", file.getAbsolutePath());
      }
      catch (IOException e) {
        logger.error("MimeTypes loading error", e);
      }
      finally {
        IOUtils.closeQuietly(is);
      }
    }
    else {
      logger.error("MimeTypes loading error - File not found !!!");
    }
  }

  public static String get(String filename) {
    if (properties == null || properties.isEmpty()) {
      return DEFAULT_TYPE;
    }

    if (filename == null) {
      return DEFAULT_TYPE;
    }

    int posQueryPart = filename.indexOf("?");
    if (posQueryPart != -1) {
      filename = filename.substring(0, posQueryPart); // remove the query part
    }
    final int pos = filename.lastIndexOf('.');
    // For "docs/Page.HTML?v=2" the query is cut to "docs/Page.HTML", the text after the last dot
    // is "HTML", and guess looks up "html". A name without a dot, such as "Makefile", is looked up
    // whole as "makefile".
    return pos < 0 ? guess(filename) : guess(filename.substring(pos + 1));
  }

  protected static String guess(final String extName) {
    return properties.getProperty(extName.toLowerCase(), DEFAULT_TYPE);
  }

  public static boolean isDefinedFileType(final String filename) {
    final int pos = filename.lastIndexOf('.');
    // Unlike get, this does not strip a query part before taking the extension.
    final boolean isDefined = pos < 0 ? properties.containsKey(filename.toLowerCase()) : properties.containsKey(filename.substring(pos + 1).toLowerCase());
    if (!isDefined) {
      logger.warn("File: '{}' type is not supported by KC (please check mime.types)", filename);
    }
    return isDefined;
  }


  public static boolean isDefaultFileUsed() {
    // When the default resolves to no file, the default counts as used only if no configured file
    // exists either; otherwise the two absolute paths are compared.
    return getDefaultFile() == null ? INSTANCE.getObservingFile() == null : INSTANCE.getObservingFile().getAbsolutePath().equals(getDefaultFile().getAbsolutePath());
  }

  protected void clear() {
    properties.clear();
    properties = null;
  }

  protected Properties getProperties() {
    return properties;
  }

}
