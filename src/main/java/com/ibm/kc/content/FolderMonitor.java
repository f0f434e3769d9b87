package com.ibm.kc.content;

import com.ibm.common.Predef;
import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Closure;
import com.ibm.common.core.Option;
import com.ibm.common.core.Predicate;
import com.ibm.kc.utils.Monitors;
import com.ibm.kc.utils.Monitors.FileMonitor;
import com.ibm.kc.utils.Monitors.Monitor;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class FolderMonitor.
 */
class FolderMonitor implements Monitor {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(Repository.class);

	/** The monitor. */
	private final Monitor monitor;

	/** The listener. */
	private final Listener listener;

	/** The folder. */
	private final File folder;

	/** The files. */
	private final Collection<File> files = new LinkedHashSet<File>();

	/** The sub monitors. */
	private final Map<File, Monitor> subMonitors = Collections.synchronizedMap(new HashMap<File, Monitor>());

	/** The reentrant flag. */
	private final AtomicInteger reentrantFlag = new AtomicInteger(0);

	/** The enabled. */
	private final Option<Boolean> enabled = Option.some(true);

	/**
	 * Connect.
	 *
	 * @param folder the folder
	 * @param listener the listener
	 * @param cycleInSeconds the cycle in seconds
	 * @return the monitor
	 */
	public static Monitor connect(final File folder, final Listener listener, int cycleInSeconds) {
		// Each nested folder gets its own FolderMonitor sharing the same listener.
		return new FolderMonitor(folder, listener, cycleInSeconds);
	}

	/**
	 * Instantiates a new folder monitor.
	 *
	 * @param folder the folder
	 * @param listener the listener
	 * @param cycleInSeconds the cycle in seconds
	 */
	private FolderMonitor(final File folder, final Listener listener, int cycleInSeconds) {
		this.folder = folder;
		this.listener = listener;

		this.monitor = Monitors.FileMonitor.connect(folder, new Closure<File[]>() {

			public void execute(File[] targets) {
				// The whole scan is skipped; the known file set is unchanged, so the next cycle
				// catches up.
				if(ConnectionChecker.isConnectionLost()) {
					LOG.warn("KC_HOME and diskcache cannot be found, skip refreshing: {}", targets[0].getAbsolutePath());
					return;
				}
				long start = System.currentTimeMillis();
				// listFiles returns null for an unreadable or missing folder; that is treated as
				// an empty folder.
				File[] subFiles = Predef.or(targets[0].listFiles(new FileFilter() {

					public boolean accept(File file) {
						return file.isDirectory() || file.getName().endsWith(".properties");
					}
				}), new File[0]);

				LOG.info("Found {} configuration files or subfolders in {}.", subFiles.length, targets[0].getAbsolutePath());

				Set<File> processed = new LinkedHashSet<File>();
				for (int i = 0; i < subFiles.length; i++) {
					File file = subFiles[i];
					processed.add(file);
					// `files` holds last scan's entries. Removing the ones still present leaves
					// only vanished entries for the removal loop below, and only new entries get a
					// monitor here.
					if (!files.remove(file)) {
						Monitor mon;
						if (file.isFile()) {
							mon = Monitors.FileMonitor.connect(file, new Closure<File[]>() {

								public void execute(File[] targets) {
									if (targets[0].exists()) {
										listener.update(targets[0]);
									} else {
										listener.remove(targets[0]);
									}
								}

							}, cycleInSeconds);
							mon.fake();
							// No add events while disconnected. One failing file is logged and
							// does not stop the scan.
							if (enabled.isDefined()) {
								try {
									LOG.info("Add configuration file: {}", file);
									listener.add(file);
								} catch (RuntimeException e) {
									// ignore unexpected failure
									LOG.error("Error processing configuration file.", e);
								}
							}
						} else {
							LOG.info("Found folder: {}", file);
							mon = FolderMonitor.connect(file, listener, cycleInSeconds);
						}
						subMonitors.put(file, mon);

						long time = System.currentTimeMillis() - start;
						// Average time per entry times the total, minus elapsed: 4 of 10 done in
						// 2000 ms gives (500*10-2000)/1000 = 3 s.
						long eta = ((time / (i + 1)) * subFiles.length - time) / 1000l;
						LOG.info("Processed {} configuration files/folders; ETA = {} seconds.", i + 1, eta);
					}
				}

				int removeCount = 0;
				for (File file : files) {
					Monitor monitor = subMonitors.remove(file);
					if (monitor != null) {
						if (monitor instanceof FileMonitor) {
							removeCount += 1;
							// what its refresh does for a file that is gone, which its silence window may skip
							listener.remove(file);
						} else {
							// A vanished subfolder refreshes once so it reports its own removed
							// files, then is disconnected.
							monitor.refresh();
						}
						monitor.disconnect();
					}
				}

				if (removeCount != 0) {
					FolderMonitor.LOG.info("Removed {} obsoleted configuration files.", removeCount);
				}

				// The next scan compares against exactly this scan's entries.
				files.clear();
				files.addAll(processed);

				long time = (System.currentTimeMillis() - start) / 1000;

				Statistics.setStarted(true);

				FolderMonitor.LOG.info("All configuration changes have been processed in {} seconds.", time);
			}

		}, cycleInSeconds);

		
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.utils.Monitors.Monitor#disconnect()
	 */
	public void disconnect() {
	    LOG.debug("Disconnect folder monitor.");
		// Cleared first so a running refresh loop and the add step stop early.
		enabled.clear();
		monitor.disconnect();

		// Iterates a copy because the scan callback may change the map meanwhile.
		List<Monitor> monitors = new ArrayList<Monitor>(subMonitors.values());
		for (Monitor mon : monitors) {
			mon.disconnect();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.utils.Monitors.Monitor#reconnect()
	 */
	@Override
	public void reconnect() {
		enabled.set(true);
		monitor.reconnect();

		List<Monitor> monitors = new ArrayList<Monitor>(subMonitors.values());
		for (Monitor mon : monitors) {
			mon.reconnect();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.utils.Monitors.Monitor#fake()
	 */
	public void fake() {
		monitor.fake();

		List<Monitor> monitors = new ArrayList<Monitor>(subMonitors.values());
		for (Monitor mon : monitors) {
			mon.fake();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.kc.utils.Monitors.Monitor#refresh()
	 */
	public synchronized void refresh() {
		if (enabled.isDefined()) {
			try {
				if (reentrantFlag.incrementAndGet() == 1) {
					List<Monitor> monitors = new ArrayList<Monitor>(subMonitors.values());
					for (Monitor mon : monitors) {
						// Stops between children once disconnect has cleared the flag.
						if (enabled.isEmpty())
							break;
						mon.refresh();
					}

					monitor.refresh();
					listener.done();
				}
			} finally {
				reentrantFlag.decrementAndGet();
			}
		}
	}

	/**
	 * Gets the monitored file.
	 * Finds the configuration file that registered the given key, if any.
	 * @param key the key
	 * @param monitors the monitors
	 * @return the monitored file
	 */
	static File getMonitoredFile(String key, Collection<Monitor> monitors) {
		// Only the given top-level monitors are asked; nested folders share their parent's
		// listener, so that covers them too. Returns null if no listener knows the key.
		File file = null;
		for (Monitor monitor : monitors) {
			if (!(monitor instanceof FolderMonitor)) {
				continue;
			} else {
				Listener lsnr = ((FolderMonitor) monitor).listener;
				if (!(lsnr instanceof FolderListener)) {
					continue;
				}
				file = ((FolderListener) lsnr).getConfigFile(key);
				if (file != null) {
					break;
				}
			}
		}
		return file;
	}

	/**
	 * Gets the file monitor.
	 *
	 * @param monitors the monitors
	 * @param file the file
	 * @return the file monitor
	 */
	static Monitor getFileMonitor(Collection<Monitor> monitors, File file) {
		// Depth-first search through nested folder monitors; returns null when no monitor watches
		// the file.
		Monitor target = null;
		for (Monitor monitor : monitors) {
			if (!(monitor instanceof FolderMonitor)) {
				continue;
			}
			// test this and sub monitor.
			Map<File, Monitor> subMonitors = ((FolderMonitor) monitor).subMonitors;
			if (subMonitors.get(file) != null) {
				return subMonitors.get(file);
			} else {
				Collection<Monitor> subFolderMonitors = Collections3.select(subMonitors.values(), new Predicate<Monitor>() {

					public boolean fit(Monitor mon) {
						return mon instanceof FolderMonitor;
					}
				});
				target = getFileMonitor(subFolderMonitors, file);

				if (target != null) {
					break;
				}
			}

		}
		return target;
	}

	/**
	 * Refresh file monitor.
	 *
	 * @param allMonitors the all monitors
	 * @param file the file
	 */
	static void refreshFileMonitor(List<Monitor> allMonitors, File file) {
		Monitor fileMonitor = getFileMonitor(allMonitors, file);
		if (fileMonitor != null) {
			fileMonitor.refresh();
			// A file gone after its final refresh is no longer watched.
			if (!file.exists()) {
				fileMonitor.disconnect();
			}
		}
	}

	interface Listener {

		/**
		 * Add.
		 *
		 * @param file the file
		 */
		void add(File file);

		/**
		 * Update.
		 *
		 * @param file the file
		 */
		void update(File file);

		/**
		 * Remove.
		 *
		 * @param file the file
		 */
		void remove(File file);

		/**
		 * Done.
		 */
		void done();
	}
}
