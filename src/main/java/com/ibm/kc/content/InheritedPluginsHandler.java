package com.ibm.kc.content;

import com.ibm.kc.utils.DiskCache;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherited plugins content store.
 * 
 * This implementation enables a book to load plugins/resources from a metadata content store(another
 * content source holding book meta data, taxonomy etc.). Thus a static book can be attached to a compiled
 * plugins content source without including those plugins.
 * 
 */
public class InheritedPluginsHandler implements PluginsHandler {

  public static final String LOCALE = "locale";
  public static final String PLUGIN = "plugin";
  private static final Logger LOG = LoggerFactory.getLogger(InheritedPluginsHandler.class);
  /**
   * Entries are keyed "<sourceName>/locale" and "<sourceName>/plugin".
   */
  private static final DiskCache<Object> CACHE = new DiskCache<Object>();

  @Override
  public void persist(Repository repo, String sourceName, Map<String, Plugin> plugins,
      Collection<Locale> locales) {
    CACHE.put(sourceName + "/" + LOCALE, locales);
    CACHE.put(sourceName + "/" + PLUGIN, plugins);
  }

  @Override
  public Map<String, Plugin> load(Repository repo, String sourceName, Collection<Locale> locales) {
    // This returns null when the book is unknown or has no parent, which tells the caller to fall
    // back to default loading.
    Book book = repo.getBook(sourceName);
    if (book != null) {
      Book parent = book.parent();
      if (parent != null) {
        LOG.info("Load locales and plugins from parent book.");
        // This mutates the caller's collection. The parent's locales are added, and the merged
        // collection is what gets persisted.
        locales.addAll(parent.availableLocales());
        Map<String, Plugin> plugins = parent.plugins();
        persist(repo, sourceName, plugins, locales);
        return plugins;
      }
    }
    return null;
  }

}
