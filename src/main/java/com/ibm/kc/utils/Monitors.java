/*
 * Provides polling monitors behind the Monitor interface, whose refresh is called by the owner.
 * StaticMonitor runs its closure once, on the first refresh. FileMonitor compares the lastModified
 * times of its files at most once per silence window and calls its action with a copy of the file
 * array when a change is seen. DeadMonitor ignores every call and stands in for null targets. On
 * FileMonitor, disconnect and reconnect switch polling off and on, and fake records the current
 * state as already seen.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Closure;
import com.ibm.kc.content.ConnectionChecker;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Monitors {
	public static interface Monitor {
		void refresh();

		void disconnect();

		void reconnect();

		/**
		 * Cancel current repercussion of any update happens to the target becomes
		 * null if there are repercussion could occur
		 */
		void fake();
	}

	public static final class StaticMonitor implements Monitor {
		private Closure<Void> action;

		public StaticMonitor(Closure<Void> action) {
			this.action = action;
		}

		static public Monitor connect(final InputStream in,
				final Closure<InputStream> delegate) {
			return new StaticMonitor(new Closure<Void>() {
				@Override
				public void execute(Void unused) {
					delegate.execute(in);
				}
			});
		}

		@Override
		public void disconnect() {
		}

		@Override
		public void reconnect() {
		}

		@Override
		synchronized public void refresh() {
			// Clearing the field makes the action run at most once, and synchronized stops two
			// concurrent refreshes from both running it; if the action throws, the field is not
			// cleared and the next refresh runs it again.
			if (action != null)
				action.execute(null);
			action = null;
		}

		@Override
		public void fake() {
			action = null;
		}
	}

	public static final class FileMonitor implements Monitor {

		private static final Logger logger = LoggerFactory
				.getLogger(FileMonitor.class);
		private final File targets[];
		private final long lastValues[];
		private final Closure<File[]> action;
		private final long silenceWindow;

		private boolean enabled = true;

		private long lastCheck = 0l;

		private long count = 0l;

		private FileMonitor(File targets[], Closure<File[]> action,
				long silenceWindow) {
			// The array is cloned so later changes by the caller do not alter the monitored set.
			// lastValues starts at zero, so any file that already exists counts as changed on the
			// first check.
			this.targets = targets.clone();
			this.action = action;
			this.silenceWindow = silenceWindow;
			this.lastValues = new long[targets.length];
		}

		static public Monitor connect(File target, Closure<File[]> action,
				int cycleInSeconds) {
			if (target == null)
				return DeadMonitor.INSTANCE;
			else
				return new FileMonitor(new File[] { target }, action,
						cycleInSeconds * 1000l);
		}

		static public Monitor connect(File[] targets, Closure<File[]> action,
				int cycleInSeconds) {
			if (targets == null)
				return DeadMonitor.INSTANCE;
			else
				return new FileMonitor(targets, action, cycleInSeconds * 1000l);
		}

		@Override
		public void disconnect() {
			this.enabled = false;
		}

		@Override
		public void reconnect() {
			this.enabled = true;
		}

		@Override
		synchronized public void refresh() {
			if (!enabled)
				return;

			// Because lastCheck starts at 0, the first refresh always checks. With lastCheck
			// 100000 and a window of 30000, the next check happens only once the time is past
			// 130000.
			if (lastCheck + silenceWindow < System.currentTimeMillis()) {
				lastCheck = System.currentTimeMillis();
				if (targetsChanged()) {
					// While the connection is lost, the stored times are not updated, so the same
					// change is detected again on a later check.
					if (!ConnectionChecker.isConnectionLost()) {
						logger.debug("File monitor is triggered.");
						updateInternalStates();
						try {
							action.execute(targets.clone());
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
				// count holds the checks made since the last hit, because updateInternalStates
				// resets it to zero.
				if (logger.isDebugEnabled()
						&& ((++count) % 100l) == 0l) {
					logger.debug("File monitor refreshed for " + count
							+ " time(s) w/o hit.");
				}
			}
		}

		private void updateInternalStates() {
			this.count = 0l;
			for (int i = 0; i < targets.length; ++i) {
				this.lastValues[i] = targets[i].lastModified();
			}
		}

		private boolean targetsChanged() {
			for (int i = 0; i < targets.length; ++i) {
				long curValue = targets[i].lastModified();
				// File.lastModified returns 0 for a missing file, so both creation and deletion
				// count as changes; the loop returns at the first target that differs.
				if ((lastValues[i] > 0l && curValue == 0l)
						|| (lastValues[i] == 0l && curValue > 0l)
						|| lastValues[i] != curValue)
					return true;
			}
			return false;
		}

		@Override
		public void fake() {
			// Stores the current times so that changes made so far never trigger the action.
			updateInternalStates();
		}

	}

	public static enum DeadMonitor implements Monitor {
		INSTANCE;

		@Override
		public void refresh() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public void reconnect() {
		}

		@Override
		public void fake() {
		}
	}
}
