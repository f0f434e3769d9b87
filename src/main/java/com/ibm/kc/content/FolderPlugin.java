/*
 * Serves a plugin's content from a folder on disk and works out which locales it holds. The
 * constructor scans the folder once. It reads locales from nl/{language} and
 * nl/{language}/{country} folders, using the path of one sample entry in each. If none are found,
 * it falls back to treating the folder as nl/{locale}/plugin_id under its parent. It then records
 * which locales have a doc.zip. Lookups try that zip first and then plain files under the base
 * folders. Locale-aware lookups follow the Locales.fallback chain.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.Arrays;
import com.ibm.kc.utils.FileSource;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Content are expanded to a folder.
 * 
 */
class FolderPlugin extends Plugin {
  private static final long serialVersionUID = 4920581399927658298L;

  /**
   * Searched in insertion order by getFile, and the set drops duplicate folders. Only the
   * constructor adds to it here.
   */
  private final Collection<File> bases = new LinkedHashSet<File>(); // merged based folders
  private final Set<Locale> locales;
  /**
   * Holds the locales that had a doc.zip under the base when the plugin was built.
   * getResource(String) opens a zip only for these.
   */
  private final Set<Locale> hasDocZip = new HashSet<Locale>();

  public FolderPlugin(File base) {
    assert base.exists();
    this.bases.add(base);
    this.locales = collectLocales(base);
    for (Locale locale : locales) {
      // Every collected locale is checked, including NO_LOCALE.
      if (!new File(base, Locales.prefix(locale, "doc.zip")).exists()) {
        continue;
      }
      hasDocZip.add(locale);
    }
  }

  protected static Set<Locale> collectLocales(File base) {
    Set<Locale> locales = getLocales(base);
    // An empty result means nothing could be read from base/nl. NO_LOCALE is added after either
    // branch, so the returned set is never empty.
    if (locales.isEmpty()) {
      // fallback, consider the path itself as nl/{locale}/plugin_id
      locales = getLocales_ContentSourceFallback(base);
    }
    // also consider no-locale (root path) as a valid locale
    locales.add(Locales.NO_LOCALE);
    return locales;
  }

  File getFile(String path) {
    // Returns the first candidate that exists, in base order. If none exists, it returns the
    // candidate under the last base, so callers must check exists().
    File ans = null;
    for (File base : bases) {
      ans = new File(base, path);
      if (ans.exists()) {
        break;
      }
    }
    return ans;
  }

  File getFile(String path, Locale locale) {
    Locale tryLocale = locale;
    File f;
    // The body runs at least once, then moves to each locale from Locales.fallback until that
    // returns null. If nothing exists, the last candidate tried is returned.
    do {
      f = getFile(Locales.prefix(tryLocale, path));
      if (f.exists()) {
        return f;
      }
      tryLocale = Locales.fallback(tryLocale);
    } while (tryLocale != null);
    return f;
  }

  @Override
  public Sources.Source getResource(String path) {
    Sources.Source ans = Sources.InvalidSource.INSTANCE;
    Locale locale = Locales.guess(path);
    // The zip is found through the locale fallback chain and must still exist at lookup time.
    if (hasDocZip.contains(locale)) {
      File docZip = getFile("doc.zip", locale);
      if (docZip.exists()) {
        // Zip entries are addressed without the locale part of the path, while the result is
        // wrapped with the original localized path.
        String purePath = Locales.deLocaled(path);
        ans = ZipSource.create(docZip, purePath);
        ans = Sources.SourceWrapper.wrap(ans, path);
      }
    }

    // Reached when no zip was used or the zip entry does not exist; the full path is then looked
    // up as a plain file.
    if (!ans.exists()) {
      ans = FileSource.create(getFile(path));
      ans = Sources.SourceWrapper.wrap(ans, path);
    }
    return ans;
  }

  @Override
  public Sources.Source getResource(String path, Locale locale) {
    // Unlike the single-argument form, this never reads doc.zip.
    return FileSource.create(getFile(path, locale));
  }

  @Override
  public Collection<Locale> availableLocales() {
    return this.locales;
  }

  /*
   * Following code is to collect the possible locales supported by this content.
   */
  private static Set<Locale> getLocales(File base) {
    Set<Locale> locales = new HashSet<Locale>();
    File nlFolder = new File(base, "nl");
    if (nlFolder.isDirectory()) {
      File[] langFolders = nlFolder.listFiles(filterLangFolders);
      for (File langFolder : Arrays.safeArray(langFolders)) {
        localeOfFileOrFolder(locales, base, langFolder);
      }
    }
    return locales;
  }

  private static void localeOfFileOrFolder(Set<Locale> locales, File base, File lang) {
    // it maybe x:/nl/en-us/plugin_x_olugin_y/... or x:/nl/en/plugin_x_olugin_y/...
    getLocaleFileOrFolder(locales, base, lang);

    // check the x:/nl/en/en-us/plugin_x_olugin_y/...
    File[] countries = lang.listFiles(filterCountryFolders);
    // Country folders nested in a language folder, such as nl/en/us, are scanned as locales of
    // their own.
    for (File country : Arrays.safeArray(countries)) {
      getLocaleFileOrFolder(locales, base, country);
    }
  }

  private static void getLocaleFileOrFolder(Set<Locale> locales, File base, File lang) {
    // One sample entry is enough, because the locale comes from the nl part of its path. A regular
    // file is preferred, and a subfolder is used only when the folder holds no files.
    File[] files = lang.listFiles(filterFiles);
    if (!ArrayUtils.isEmpty(files)) {
      getLocale(locales, base, files[0]);
    } else {
      File[] folders = lang.listFiles(filterRegularFolder);
      if (!ArrayUtils.isEmpty(folders)) {
        getLocale(locales, base, folders[0]);
      }
    }
  }

  private static FileFilter filterFiles = new FileFilter() {
    @Override
    public boolean accept(File path) {
      return path.isFile();
    }
  };

  private static FileFilter filterRegularFolder = new FileFilter() {
    @Override
    public boolean accept(File path) {
      // Leaves out country-named folders so that nl/en/us is not sampled as content of nl/en; the
      // country loop handles those.
      return path.isDirectory() && !isCountryFolder(path);
    }
  };

  private static FileFilter filterLangFolders = new FileFilter() {
    @Override
    public boolean accept(File path) {
      return isLangFolder(path);
    }
  };

  private static FileFilter filterCountryFolders = new FileFilter() {
    @Override
    public boolean accept(File path) {
      return isCountryFolder(path);
    }
  };

  private static boolean isLangFolder(File path) {
    return path.isDirectory() && Locales.isValidISOLanguage(path.getName());
  }

  private static boolean isCountryFolder(File path) {
    return path.isDirectory() && Locales.isValidISOCountry(path.getName());
  }

  protected static void getLocale(Set<Locale> locales, File base, File fileOrFolder) {
    // Example: base /c/book and file /c/book/nl/en/plugin_x/a.html give /nl/en/plugin_x/a.html,
    // from which Locales.guess picks the locale. A blank part or a NO_LOCALE guess adds nothing.
    String filePathNLPart = getNLPart(base, fileOrFolder);
    if (StringUtils.isNotBlank(filePathNLPart)) {
      Locale result = Locales.guess(filePathNLPart);
      if (result != Locales.NO_LOCALE) {
        locales.add(result);
      }
    }
  }

  /**
   * get the nl part of file path, it'd be something like /nl/en/plugin_x/index.html
   */
  protected static String getNLPart(File base, File file) {
    if (base == null || file == null) {
      return "";
    }
    String basePath = base.getPath();
    String filePath = file.getPath();
    String path = StringUtils.substringAfter(filePath, basePath);
    // Passing true turns separators into forward slashes, so the /nl/ search also works on Windows
    // paths.
    path = FilenameUtils.normalize(path, true);

    // Everything before the first /nl/ is dropped. A file outside base, or a path with no /nl/,
    // gives an empty string.
    int indexNLFolder = path.indexOf("/nl/");
    if (indexNLFolder == -1) {
      return "";
    }
    return path.substring(indexNLFolder);
  }

  /**
   * Collect locales fallback to folder check, content path would be like x:/loc1/nl/en/plugin_x/... we'd have to guess the locale from the plugin id.
   */
  protected static Set<Locale> getLocales_ContentSourceFallback(File base) {
    // Example: base /c/loc1/plugin_x gives the plugin id plugin_x and the root /c/loc1. A locale
    // is collected when /c/loc1/nl/en/plugin_x exists.
    String pluginId = base.getName();
    File expectedContentSourceRoot = base.getParentFile();

    Set<Locale> locales = new HashSet<Locale>();
    File nlFolder = new File(expectedContentSourceRoot, "nl");
    if (nlFolder.isDirectory()) {
      File[] langFolders = nlFolder.listFiles(filterLangFolders);
      for (File langFolder : Arrays.safeArray(langFolders)) {
        localeOfFileOrFolder_PluginCheck(locales, expectedContentSourceRoot, langFolder, pluginId);
      }
    }
    return locales;
  }

  private static void localeOfFileOrFolder_PluginCheck(Set<Locale> locales, File base, File lang, String pluginId) {
    // it maybe x:/∑loc1/nl/en-us/plugin_x or x:/∑loc1/nl/en/plugin_x
    getLocaleFileOrFolder_PluginCheck(locales, base, lang, pluginId);

    // check the x:/∑loc1/nl/en/en-us/plugin_x/
    File[] countries = lang.listFiles(filterCountryFolders);
    // Country folders such as nl/en/us are checked for the plugin id too.
    for (File country : Arrays.safeArray(countries)) {
      getLocaleFileOrFolder_PluginCheck(locales, base, country, pluginId);
    }
  }

  private static void getLocaleFileOrFolder_PluginCheck(Set<Locale> locales, File base, File parent, String pluginId) {
    File[] files = parent.listFiles(filterFiles);
    // Only an entry named exactly as the plugin id counts, and the first match ends the search.
    // Folders are searched only when the directory holds no regular files.
    if (!ArrayUtils.isEmpty(files)) {
      for (File file : files) {
        if (file.getName().equals(pluginId)) {
          getLocale(locales, base, file);
          break;
        }
      }
    } else {
      File[] folders = parent.listFiles(filterRegularFolder);
      for (File folder : Arrays.safeArray(folders)) {
        if (folder.getName().equals(pluginId)) {
          getLocale(locales, base, folder);
          break;
        }
      }
    }
  }

}
