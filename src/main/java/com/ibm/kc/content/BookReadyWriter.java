/*
 * Records a book's install state on content events. When a book is added, the existing marker file
 * is deleted and a Properties holding lastInstalled (repo.lastModified of the book, as a decimal
 * string) is stored in the disk cache. The cache key comes from BookReadyUtil.getCacheKey. When a
 * book is removed, only the marker file is deleted. A null marker file skips the add path
 * entirely.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.BookReadyUtil;
import com.ibm.kc.utils.DiskCache;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookReadyWriter extends ContentChangeHandler {

	private static final DiskCache<Object> CACHE = new DiskCache<Object>();

	protected static final String LAST_INSTALLED = "lastInstalled";

	private static final Logger LOG = LoggerFactory.getLogger(BookReadyWriter.class);

	@Override
	public void contentAdded(String name, Repository repo) {
		File file = BookReadyUtil.getBookReadyFile(name);
		if (null != file) {
			this.deleteBookReadyFile(file);
			LOG.info("Writing BookReady file: {}", file.getAbsolutePath());
			Properties properties = new Properties();
			properties.put(LAST_INSTALLED, Long.toString(repo.lastModified(name)));
			String cacheKey = BookReadyUtil.getCacheKey(name);
			CACHE.put(cacheKey, properties);
		}
	}

	@Override
	public void contentRemoved(String name, Repository repo) {
		File file = BookReadyUtil.getBookReadyFile(name);
		this.deleteBookReadyFile(file);
	}

	private void deleteBookReadyFile(File file){
		if (null != file && file.exists()) {
			try {
				LOG.info("Deleting BookReady file: {}", file.getAbsolutePath());
				// forceDelete also removes directories; an IOException is logged and not rethrown,
				// so the event handling continues.
				FileUtils.forceDelete(file);
			} catch (IOException e) {
				LOG.error("Cannot delete BookReady file: {}", file.getAbsolutePath(), e);
			}
		}
	}

}
