/*
 * Static helpers for the on-disk index. They open the directory for one library and locale, turn a
 * sort parameter into a Lucene Sort, touch the current segments file, and delete either the whole
 * index folder or one product's folder; failures while touching or deleting are logged and never
 * thrown.
 */
package com.ibm.kc.lucene;

import com.ibm.common.core.Strings;
import com.ibm.kc.utils.Locales;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple utility
 * 
 * 
 */
public final class LuceneKit {
	private static final Logger LOG = LoggerFactory.getLogger(LuceneKit.class);

	public static Directory getDirectory(String key, Locale locale) throws IOException {
		String prefix = Locales.prefix(locale, "");
		// The locale prefix is appended as a sub-path of the key, so each locale of a library
		// resolves to its own directory.
		String indexKey = key + "/" + prefix;
		File file = IndexConfig.indexPath(indexKey);
		return FSDirectory.open(file);
	}

	/**
	 * Generates a sorting using specified parameter
	 * 
	 * @param sortParam
	 * @return
	 */
	public static Sort createSort(String sortParam) {
		// A blank parameter yields null, and the search then runs without a Sort, ordering hits by
		// score.
		if (Strings.isBlank(sortParam))
			return null;
		// Names containing "modified" or "date" sort as longs; e.g. "-modified" gives field
		// "modified", LONG, reversed, while "title" gives an ascending string sort.
		int type = sortParam.contains("modified") || sortParam.contains("date") ? SortField.LONG : SortField.STRING;
		if (sortParam.charAt(0) == '-') {
			String field = sortParam.substring(1);
			return new Sort(new SortField(field, type, true));
		}
		return new Sort(new SortField(sortParam, type, false));
	}

	/**
	 * Touch a specified directory to maintain its access-time
	 * 
	 * @param directory
	 */
	public static void touchDirectory(final Directory directory) {
		try {
			(new SegmentInfos.FindSegmentsFile(directory) {
				public Object doBody(String segmentFileName) throws IOException {
					directory.touchFile(segmentFileName);
					return null;
				}
			}).run();
		} catch (IOException e) {
			LOG.error("Error while touching directory", e);
		}
	}

	/*
	 * Deletes the existing index folder.
	 */
	public static void deleteAll() {
		File indexFolder = IndexConfig.indexPath();
		if (indexFolder.exists()) {
			LOG.info("Deleting index folder: {}", indexFolder.getAbsolutePath());
			// deleteQuietly returns false rather than throwing, so a failed or partial delete only
			// shows up at debug level.
			if (!FileUtils.deleteQuietly(indexFolder)) {
				LOG.debug("Failed to delete index folder: {}", indexFolder.getAbsolutePath());
			}
		}
	}

	public static void deleteDocument(String product) {
		File indexFolder = new File(IndexConfig.indexPath(), product);
		if (indexFolder.exists()) {
			LOG.info("Deleting index folder for {}", product);
			if (!FileUtils.deleteQuietly(indexFolder)) {
				LOG.debug("Failed to delete index folder for {}", product);
			}
		}
	}
}
