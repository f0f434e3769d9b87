/*
 * Routes content install and removal events for a repository key to change handlers found through
 * the service loader. The constructor takes the first handler that is a BookReadyReader, switches
 * the disk cache to ready-only mode and drops that reader from the general handler collection.
 * After that, add sends new content either to that single reader or to every remaining handler,
 * while remove notifies only the remaining handlers. Both methods ignore the key "kc", and
 * Statistics records each install, failure and removal.
 */
package com.ibm.kc.content;

import com.ibm.common.Predef;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.ServiceLoader;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContentUpdater {

  private static final Logger LOG = LoggerFactory.getLogger(ContentUpdater.class);

  private final Repository repo;
  private final Collection<ContentChangeHandler> handlers;
  private ContentChangeHandler bookReadyReader = null;

  public ContentUpdater(Repository repo) {
    this.repo = repo;

    this.handlers = Predef.toList(ServiceLoader.load(ContentChangeHandler.class).iterator());
    for (ContentChangeHandler handler : handlers) {
      if (handler instanceof BookReadyReader) {
        bookReadyReader = handler;
        DiskCache.setReadyOnly(true);
        break;
      }
    }

    // Once the reader is taken out here, loops over handlers, including the one in remove(), never
    // reach it; only add() calls it, through the bookReadyReader field.
    if (bookReadyReader != null && handlers.contains(bookReadyReader)) {
      handlers.remove(bookReadyReader);
    }
  }

  public void add(String key) {
    if ("kc".equals(key)) {
      return;
    }

    LOG.info("Installing new content: {}", key);
    Book book = repo.getBook(key);
    if (book != null) {
      try {
          String path = book.getLocation();
          // The exception thrown here is caught below, so a missing location is counted as a
          // failure and the finally block still runs.
          if (!new File(path).exists()) {
              LOG.error("BOOK_INFO: Invalid path: {} specified for product: {}", path, key);
              throw new Exception("Invalid product path: " + path);
          }
          LOG.info("Start loading plugins of {}", key);
          book.loadPlugins(repo);
          String toc = book.getAttribute("toc");
          // A compound product has a products attribute but no toc of its own, so no handler is
          // notified, yet it is still counted as installed.
          if (toc == null && book.getAttribute("products") != null) {
            LOG.info("Skip building compound product: {}", key);
          } else if (bookReadyReader != null) {
            bookReadyReader.contentAdded(key, repo);
          } else {
            for (ContentChangeHandler handler : handlers) {
              handler.contentAdded(key, repo);
            }
          }
          Statistics.installedCount(key);
      } catch (Exception e) {
        LOG.error("Error processing new content.", e);
        Statistics.failedCount(key, e.getMessage());
      } finally {
        // With a book-ready reader present, ready() is never called here, whether the install
        // succeeded or failed.
        if (!hasBookReadyReader()) {
          book.ready();
        }
      }
    }
  }

  protected Collection<ContentChangeHandler> getHandlers() {
    return handlers;
  }

  protected boolean hasBookReadyReader() {
    return bookReadyReader != null;
  }

  public void remove(String key) {
    if ("kc".equals(key)) {
      return;
    }

    LOG.info("Removing existing content: {}", key);

    for (ContentChangeHandler handler : handlers) {
      handler.contentRemoved(key, repo);
    }

    Statistics.remove(key);
  }
}
