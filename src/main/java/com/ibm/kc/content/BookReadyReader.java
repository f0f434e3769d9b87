/*
 * Marks a book ready once its ready-marker file exists, either at once or by watching for the file
 * to be added. A watcher removes itself on its first event, but only an add event marks the book
 * ready. Marking ready re-sends contentAdded to every handler the repository's updater holds. The
 * finally block still flags the book as ready if a handler throws, as long as the repository knows
 * the book. A null marker file does nothing.
 */
package com.ibm.kc.content;

import com.ibm.kc.config.FileChangeHandler;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.utils.BookReadyUtil;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookReadyReader extends ContentChangeHandler {

	private static final Logger LOG = LoggerFactory.getLogger(BookReadyReader.class);

	@Override
	public void contentAdded(final String name, final Repository repo) {
		File file = BookReadyUtil.getBookReadyFile(name);
		if (null != file && file.exists()) {
			setBookReady(name, repo);
		} else {
			if (null != file) {
				final File f = file;
				// The watcher acts once: modify and delete events only unregister it, and an add
				// event marks the book ready first.
				KCConfig.addFileChangeHandler(new FileChangeHandler() {
					public File getObservingFile() {
						return f;
					}

					public void fileModified(File file) {
						KCConfig.removeFileChangeHandler(this);
					}

					public void fileDeleted(File file) {
						KCConfig.removeFileChangeHandler(this);
					}

					public void fileAdded(File file) {
						setBookReady(name, repo);
						KCConfig.removeFileChangeHandler(this);
					}
				});
				LOG.info("Waiting book {} to become ready", name);
			}
		}

	}

	private void setBookReady(String name, Repository repo) {
		Book book = repo.getBook(name);
		try {
			Collection<ContentChangeHandler> handlers = repo.getContentUpdater().getHandlers();
			for (ContentChangeHandler handler : handlers) {
				handler.contentAdded(name, repo);
			}				
		} finally {
			// A book missing from the repository is never flagged ready, even though the handlers
			// were still called.
			if (null != book) {
				repo.bookReady(name);
				LOG.info("Book {} is now ready", name);
			}
		}
	}
}
