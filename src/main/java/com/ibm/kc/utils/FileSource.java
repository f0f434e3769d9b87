/*
 * Wraps a java.io.File as a Sources.Source. It caches the exists() result until a write, delete or
 * refresh, and re-reads the modification time at most once every ten seconds. FsResolver maps keys
 * to files under a root directory. The create methods build sources keyed by path or by a
 * caller-supplied key.
 */
package com.ibm.kc.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy FileSource
 */

public final class FileSource implements Sources.Source {

  /**
   * For file system
   */
  static public final class FsResolver implements Sources.Resolver {

    private final File root;

    private FsResolver(File root) {
      this.root = root;
    }

    public static Sources.Resolver create(File root) {
      return new FsResolver(root);
    }

    @Override
    public Sources.Source resolve(String key) {
      // The key serves both as a path relative to root and as the source key.
      File file = new File(root, key);
      return new FileSource(key, file);
    }

  }

  private static Logger LOG = LoggerFactory.getLogger(FileSource.class);

  private final File file;

  private final String key;

  private long lastModified;

  private long lastChecked;

  /**
   * cache file check so expensive exists()
   * 
   */
  private Boolean exists = null;

  private FileSource(String key, File file) {
    this.file = file;
    this.key = key;
    // Reads lastModified at construction so getLastModified has a value from the start.
    refresh();
  }

  /**
   * Instance
   * 
   * @param path
   *          The file path
   */

  public static Sources.Source create(String path) {
    return create(new File(path), path);
  }

  public static Sources.Source create(File file) {
    return new FileSource(file.getPath(), file);
  }

  /**
   * Builds a source keyed by the file path and wraps it so it reports the given key instead.
   */
  public static Sources.Source create(File file, String key) {
    return Sources.SourceWrapper.wrap(FileSource.create(file), key);
  }

  @Override
  public String toString() {
    return key;
  }

  @Override
  public boolean exists() {
    // Only the first call hits the file system; refresh, delete and openOutputStream reset the
    // cached answer.
    if (exists == null) {
      exists = file.exists() ? Boolean.TRUE : Boolean.FALSE;
    }

    return exists;
  }

  @Override
  public long getContentLength() {
    return file.length();
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String getMimeType() {
    return MimeTypeHelper.get(file.getName());
  }

  @Override
  public long getLastModified() {

    // Refreshes only after more than 10 000 ms since lastChecked: checked at t, a call at t+10000
    // returns the cached value, one at t+10001 re-reads the file.
    if ((lastChecked + 1000 * 10) < System.currentTimeMillis()) {
      refresh();
    }

    return lastModified;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    try {
      return new BufferedInputStream(new FileInputStream(file));
    }
    catch (FileNotFoundException e) {
      // Reported as Sources.SourceNotFoundException naming the file.
      throw new Sources.SourceNotFoundException("File not found: " + file);
    }
  }

  @Override
  public void refresh() {
    exists = null;
    lastModified = file.lastModified();
    lastChecked = System.currentTimeMillis();
  }

  @Override
  public void delete() {
    exists = null;
    if (!file.delete()) {
      LOG.debug("Failed to delete file {}", file.getPath());
    }
  }

  @Override
  public OutputStream openOutputStream() throws IOException {
    exists = null;
    File parentDir = file.getParentFile();
    // A failed mkdirs is only logged; the FileOutputStream below then throws if the directory
    // still does not exist.
    if (parentDir != null && !parentDir.exists()) {
      if (!parentDir.mkdirs()) {
        LOG.debug("Failed to create parent folder for {}", file.getPath());
      }
    }

    return new BufferedOutputStream(new FileOutputStream(file));
  }

  @Override
  public void touch() {
    // The cached times are updated even if setLastModified fails.
    long time = System.currentTimeMillis();
    lastModified = time;
    lastChecked = time;

    if (!file.setLastModified(time)) {
      LOG.debug("Failed to touch file {}", file.getPath());
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T as(Class<T> type) throws IOException {

    // Only File and Sources.Source are supported; any other type yields null.
    if (File.class.equals(type))
      return (T) file;

    if (Sources.Source.class.equals(type))
      return (T) this;

    return null;
  }

}
