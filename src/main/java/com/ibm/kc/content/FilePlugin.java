/*
 * Serves resources for a plugin packed in a zip archive, with locale fallback. The constructor
 * reads the archive's entries once and stores the locale that Locales.guess derives from each file
 * entry. If the archive cannot be opened, the set stays empty and the error is logged only at
 * debug level. Every lookup builds a ZipSource from the archive and a path.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FilePlugin extends Plugin {

  private static final long serialVersionUID = 3481778887604389212L;

  private static final Logger LOG = LoggerFactory.getLogger(FilePlugin.class);

  private final File base;
  private final Set<Locale> locales;

  public FilePlugin(File base) {
    this.locales = new HashSet<Locale>();
    this.base = base;

    try {
      ZipFile zip = new ZipFile(base);
      try {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
          ZipEntry ent = e.nextElement();
          if (ent.isDirectory()) {
            continue;
          }
          // The HashSet collapses repeats, so each guessed locale is stored once however many
          // entries share it.
          locales.add(Locales.guess(ent.getName()));
        }
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      LOG.debug("IO Error.", e);
    }
  }

  @Override
  public Sources.Source getResource(String path) {
    return ZipSource.create(base, path);
  }

  @Override
  public Sources.Source getResource(String path, Locale locale) {
    Locale tryLocale = locale;
    Sources.Source s;

    // The path prefixed for the requested locale is tried first, then each locale from
    // Locales.fallback until it yields null, and the first source that exists wins; callers must
    // check exists() on the result.
    do {
      s = getResource(Locales.prefix(tryLocale, path));
      if (s.exists()) {
        return s;
      }

      tryLocale = Locales.fallback(tryLocale);
    } while (tryLocale != null);

    // nothing found: return the result of the last fallback attempt
    return s;
  }

  @Override
  public Collection<Locale> availableLocales() {
    // This returns the internal set itself, so changes made by a caller affect this plugin.
    return locales;
  }
}
