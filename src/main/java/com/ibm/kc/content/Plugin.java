/*
 * Defines the resource-lookup contract that all plugin kinds share, and a way to combine plugins.
 * create builds a folder-backed plugin for directories and a FilePlugin otherwise. merge returns a
 * compound plugin that answers each lookup from the first member whose result exists, and reports
 * the union of its members' locales.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.Sources;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

abstract class Plugin implements Serializable {

  private static final long serialVersionUID = -3286744426356286904L;

  public abstract Sources.Source getResource(String path);

  public abstract Sources.Source getResource(String path, Locale locale);

  public abstract Collection<Locale> availableLocales();

  public static Plugin create(File f) {
    return f.isDirectory() ? new FolderPlugin(f) : new FilePlugin(f);
  }

  /**
   * Filled only by merge, for the compound plugin it returns.
   */
  protected final List<Plugin> plugins = new ArrayList<Plugin>();

  public final Plugin merge(final Plugin other) {
    Plugin compoundPlugin = new Plugin() {
      private static final long serialVersionUID = 2806536877871489476L;

      @Override
      public Sources.Source getResource(String path) {
        Sources.Source ans = Sources.InvalidSource.INSTANCE;
        // Members are tried in merge order, and the invalid source is returned when none has the
        // path.
        for (Plugin plugin : plugins) {
          Sources.Source src = plugin.getResource(path);
          if (src.exists()) {
            ans = src;
            break;
          }
        }
        return ans;
      }

      @Override
      public Sources.Source getResource(String path, Locale locale) {
        Sources.Source ans = Sources.InvalidSource.INSTANCE;
        for (Plugin plugin : plugins) {
          Sources.Source src = plugin.getResource(path, locale);
          if (src.exists()) {
            ans = src;
            break;
          }
        }
        return ans;
      }

      @Override
      public Collection<Locale> availableLocales() {
        Set<Locale> ans = new HashSet<Locale>();
        for (Plugin plugin : plugins) {
          ans.addAll(plugin.availableLocales());
        }
        return ans;
      }
    };

    // Compounds are flattened: a plugin that has members contributes those members instead of
    // itself. So a.merge(b).merge(c) holds [a, b, c], and earlier plugins win on lookups.
    if (this.plugins.isEmpty()) {
      compoundPlugin.plugins.add(this);
    } else {
      compoundPlugin.plugins.addAll(this.plugins);
    }
    if (other.plugins.isEmpty()) {
      compoundPlugin.plugins.add(other);
    } else {
      compoundPlugin.plugins.addAll(other.plugins);
    }
    return compoundPlugin;
  }

}
