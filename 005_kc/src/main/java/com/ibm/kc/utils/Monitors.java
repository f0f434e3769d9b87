/*
 * Provides Monitor implementations that run an action when their source changes, each driven by
 * calls to refresh. DeadMonitor ignores every call and is returned when no file is given.
 * StaticMonitor runs its action on the first refresh only. FileMonitor polls file modification
 * times at most once per cycle and runs its action when a target appeared, vanished or got newer,
 * while disconnect, reconnect and fake pause, resume or mark the current state as seen.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Closure;
import com.ibm.kc.content.ConnectionChecker;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors detect changes in source files and trigger an action when they
 * change.
 */
public final class Monitors {
	public enum DeadMonitor implements Monitor {
		INSTANCE;

		@Override
		public void disconnect() {
			// Nothing to do
		}

		@Override
		public void reconnect() {
			// Nothing to do
		}

		@Override
		public void refresh() {
			// Nothing to do
		}

		@Override
		public void fake() {
			// Nothing to do
		}
	}

	public static final class StaticMonitor implements Monitor {
		private Closure<Void> action;

		public StaticMonitor(final Closure<Void> action) {
			this.action = action;
		}

		public static Monitor connect(final InputStream in, final Closure<InputStream> delegate) {
			return new StaticMonitor(new Closure<Void>() {
				@Override
				public void execute(final Void ignored) {
					delegate.execute(in);
				}
			});
		}

		@Override
		public void disconnect() {
			// Nothing to do
		}

		@Override
		public void reconnect() {
			// Nothing to do
		}

		@Override
		public synchronized void refresh() {
			if (action != null) {
				action.execute(null);
			}
			// Cleared after running, so later refreshes do nothing, and fake clears it without
			// running it.
			action = null;
		}

		@Override
		public void fake() {
			action = null;
		}
	}

	public static final class FileMonitor implements Monitor {
		private static final Logger logger = LoggerFactory.getLogger(FileMonitor.class);
		private final File[] targets;
		private final long[] lastValues;
		private final Closure<File[]> action;
		private final long silenceWindow;
		private boolean enabled = true;
		private long lastCheck = 0;
		private long count = 0;

		private FileMonitor(final File[] targets, final Closure<File[]> action, final long silenceWindow) {
			this.targets = targets.clone();
			this.action = action;
			this.silenceWindow = silenceWindow;
			this.lastValues = new long[targets.length];
		}

		public static Monitor connect(final File target, final Closure<File[]> action, final int cycleInSeconds) {
			if (target == null) {
				return DeadMonitor.INSTANCE;
			} else {
				// The cycle becomes the silence window in milliseconds, so 5 seconds gives 5000.
				return new FileMonitor(new File[] { target }, action, cycleInSeconds * 1000L);
			}
		}

		public static Monitor connect(final File[] targets, final Closure<File[]> action, final int cycleInSeconds) {
			if (targets == null) {
				return DeadMonitor.INSTANCE;
			} else {
				return new FileMonitor(targets, action, cycleInSeconds * 1000L);
			}
		}

		@Override
		public void disconnect() {
			enabled = false;
		}

		@Override
		public void reconnect() {
			enabled = true;
		}

		@Override
		public synchronized void refresh() {
			// Calls within the window since the last poll return early, including a call exactly
			// at its end.
			if (!enabled || lastCheck + silenceWindow >= System.currentTimeMillis()) {
				return;
			}

			lastCheck = System.currentTimeMillis();
			// While ConnectionChecker reports a lost connection, the stored times stay as they
			// are, so the same change is found again on a later poll.
			if (targetsChanged() && !ConnectionChecker.isConnectionLost()) {
				logger.debug("File monitor is triggered.");
				// The times are saved before the action runs, so an action that throws is not run
				// again for the same change.
				updateInternalStates();

				try {
					action.execute(targets.clone());
				} catch (final RuntimeException e) {
					e.printStackTrace();
				}
			}
			// count only grows while debug logging is on, and updateInternalStates resets it, so
			// this logs every hundredth poll since the last trigger or fake.
			if (logger.isDebugEnabled() && ++count % 100 == 0) {
				logger.debug("File monitor refreshed for " + count + " time(s) w/o hit.");
			}
		}

		private void updateInternalStates() {
			count = 0;
			for (int i = 0; i < targets.length; i++) {
				lastValues[i] = targets[i].lastModified();
			}
		}

		private boolean targetsChanged() {
			for (int i = 0; i < targets.length; i++) {
				final long curValue = targets[i].lastModified();
				// A stored 0 means the file was missing: 0 to positive is a new file, positive to
				// 0 a removed one, and a larger time an update. Because lastValues starts at 0,
				// any existing target triggers on the first poll unless fake ran first.
				if (lastValues[i] > 0 && curValue == 0 || lastValues[i] == 0 && curValue > 0
						|| lastValues[i] < curValue) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void fake() {
			updateInternalStates();
		}
	}

	public static interface Monitor {
		void refresh();

		void disconnect();

		void reconnect();

		void fake();
	}
}
