/*
 * For each locale the repository offers for the added content, reads each listed source's
 * plugin.xml, loads every TOC it declares, then loads the content's own TOC tree for that locale.
 */
package com.ibm.kc.toc;

import com.ibm.common.Predef;
import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Plugins;
import com.ibm.kc.utils.Sources;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PluginsTocPreBuilder will hook to content change phrase and make TOCs in plugins source be cached
 */
public class PluginsTocPreBuilder extends ContentChangeHandler {

	private static final Logger LOG = LoggerFactory.getLogger(PluginsTocPreBuilder.class);

	@Override
	public void contentAdded(String name, Repository repo) {
		List<String> plugins = repo.sources(name);
		for (Locale l : repo.availableLocales(name)) {
			for (String p : plugins) {
				// Each declared toc path is resolved under the plugin directory: toc "toc.xml" in
				// plugin "p1" loads "p1/toc.xml".
				String prefix = p + "/";
				Sources.Source pluginXml = repo.getResource(name, p + "/plugin.xml", l);
				if (pluginXml.exists()) {
					try {
						// Only the "toc" entries of the parsed map are used; a missing key gives
						// an empty list.
						Map<String, Collection<String>> m = Plugins.PluginReader.read(pluginXml, null, new Properties());
						// there may be more than one toc....
						for (String toc : Predef.or(m.get("toc"), Collections.<String>emptyList())) {
							TocTree.loadTocTree(repo, name, prefix + toc, l);
						}
					} catch (Sources.SourceNotFoundException e) {
						// ignored
					} catch (IOException e) {
						// A parse failure only logs, so other plugins and the locale-level load
						// still run.
						LOG.warn("Failed to parse: {}", pluginXml);
						LOG.debug("IO Error.", e);
					}

				}
			}
			// Runs once per locale after all plugins, even when none has a plugin.xml.
			TocTree.loadTocTree(repo, name, l);
		}
	}
}
