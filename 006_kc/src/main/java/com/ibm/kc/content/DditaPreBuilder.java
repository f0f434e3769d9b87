/*
 * Converts zipped DITA content into zipped HTML in a cache directory when content is added to a
 * repository, deletes it when the content is removed, and looks up converted pages. Both handlers
 * use the cache file "<cache dir>/<name>.zip", where the cache dir is the repository setting
 * kc:ditacache.path, or "ditacache" by default. getHTMLSource maps a key "product:path.dita" to
 * "path.html" inside that product's cache zip.
 */
package com.ibm.kc.content;

import com.ibm.ditatools.apps.transformer.ddita2xhtml.Application;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.ZipSource;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DditaPreBuilder extends ContentChangeHandler{

	private static final Logger LOG = LoggerFactory.getLogger(DditaPreBuilder.class);
	public static final String CACHE_PATH_NAME = "kc:ditacache.path";
	public static final String DEFAULT_CACHE_PATH = "ditacache";
	
	public void contentAdded(String name, Repository repo) {
		String cacheBase = repo.get(CACHE_PATH_NAME, DEFAULT_CACHE_PATH);
		// The content's stored value is used as a file path; only an existing .zip file containing
		// at least one .dita entry is converted.
		String product = repo.get(name);
		if (product == null) return;
		if (!product.endsWith(".zip")) return;
		product = FilenameUtils.normalize(product);
		File productFile = new File(product);
		if (!isDitaZip(productFile)) return;
		
		LOG.debug("Found " + name +" is dita content. Now coverting.");
		try {
			String htmlZipPath = FilenameUtils.concat(cacheBase, name + ".zip");
			File htmlZip = new File(htmlZipPath);
			// An existing cache zip counts as already converted and is not rebuilt.
			if (htmlZip.exists()) return;

			FileUtils.touch(htmlZip);			
			transform(productFile, htmlZip);
			LOG.debug("Transform " + name + " successed.");			
		} catch (Exception e) {
			LOG.error("Found error when covert content " + name, e);
			// Deleting the partial file lets a later contentAdded retry, instead of stopping at
			// the exists check.
			FileUtils.deleteQuietly(new File(FilenameUtils.concat(cacheBase, name + ".zip")));
		}					
	}

	public void contentRemoved(String name, Repository repo) {
		String cacheBase = repo.get(CACHE_PATH_NAME, DEFAULT_CACHE_PATH);
		String htmlZipPath = FilenameUtils.concat(cacheBase, name + ".zip");
		FileUtils.deleteQuietly(new File(htmlZipPath));
	}

	public Sources.Source getHTMLSource(Sources.Source source, Repository repo) {
		String key = source.getKey();
		int loc = key.indexOf(":");
		// Splits at the first colon: "prod:topics/a.dita" gives product "prod" and page
		// "topics/a.html"; keys with no colon or not ending in .dita are invalid.
		if(loc < 0) return Sources.InvalidSource.INSTANCE;
		String product = key.substring(0, loc);
		String path = key.substring(loc+1);
		if (!path.endsWith(".dita")) return Sources.InvalidSource.INSTANCE;
		path = FilenameUtils.removeExtension(path) + ".html";
		
		String cacheBase = repo.get(CACHE_PATH_NAME, DEFAULT_CACHE_PATH);
		String cacheProductPath = FilenameUtils.concat(cacheBase, product) + ".zip";
		 return ZipSource.create(new File(cacheProductPath), path);
	}
	
	private void transform(File dditaZip, File htmlZip) {
		String cssfile = null;
		String csspath = "KC_ROOT/css/";
		Application idwbApp = new Application(null);
		idwbApp.ProcessZIPFile(dditaZip.getAbsolutePath(), htmlZip.getAbsolutePath(), cssfile, csspath);	
	}

	/**
	 * Any entry ending in ".dita" counts. A zip that cannot be read is logged and treated as not
	 * DITA.
	 */
	private boolean isDitaZip(File file){
		if (!file.exists() || !file.isFile()) return false;
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> list = zip.entries();
			while(list.hasMoreElements()){
				ZipEntry entry = list.nextElement();
				if (entry.getName().endsWith((".dita"))) {
					return true;
				}				
			}
		} catch (Exception e) {
			LOG.error("Find error when iterate zip", e);
		}
		return false;
	}
}
