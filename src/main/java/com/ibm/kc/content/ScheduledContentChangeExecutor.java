/*
 * Batches content add and remove notifications and replays them to subclass handlers on one
 * background thread at a fixed rate. The first event received while enabled starts the scheduler,
 * so nothing runs until some change arrives. Each notification becomes a ChangeEvent in queue, or
 * in tempQueue while a batch is running. Each tick runs preExecute, execute and postExecute in
 * that order, and execute merges tempQueue into queue at its end. Events whose handler throws stay
 * queued and are retried on a later tick.
 */
package com.ibm.kc.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * an abstract implementation of ContentChangeHandler that uses the {@link ScheduledExecutorService} to manage the timing for the changes. See
 * {@link Executors}.
 */
public abstract class ScheduledContentChangeExecutor extends ContentChangeHandler {

	class ChangeEvent {
		String key = null;
		ChangeType type = null;

		ChangeEvent(String key, ChangeType type) {
			this.key = key;
			this.type = type;
		}
	}
	private enum ChangeType {
		Added, Modified, Removed
	}

	private final static Logger LOG = LoggerFactory.getLogger(ScheduledContentChangeExecutor.class);

	private long initialDelay = 10l;

	private long interval = 15l;
	/**
	 * Volatile because the scheduler thread sets and clears it, while callers read it under the
	 * lock to pick which queue receives an event.
	 */
	private volatile boolean isExecuting = false;
	private String name = ScheduledContentChangeExecutor.class.getSimpleName();
	/**
	 * Events the next run will process; events whose handler failed remain here.
	 */
	private Collection<ChangeEvent> queue = new ArrayList<ChangeEvent>();
	private ScheduledExecutorService service = null;
	/**
	 * Buffers events arriving during a run so queue is not added to while execute iterates it; it
	 * is drained into queue under the lock at the end of execute.
	 */
	private Collection<ChangeEvent> tempQueue = new ArrayList<ChangeEvent>();

	private TimeUnit unit = TimeUnit.MINUTES;

	public ScheduledContentChangeExecutor() {
		// NO-OP
	}

	public ScheduledContentChangeExecutor(String name, long initialDelay, long interval, TimeUnit unit) {
		this.name = name;
		this.initialDelay = initialDelay;
		this.interval = interval;
		this.unit = unit;
	}

	@Override
	public final synchronized void contentAdded(String name, Repository repo) {
		if (isEnabled()) {
			if (service == null) {
				start();
			}
			if (isExecuting) {
				tempQueue.add(new ChangeEvent(name, ChangeType.Added));
			} else {
				queue.add(new ChangeEvent(name, ChangeType.Added));
			}
		}
	}

	@Override
	public final synchronized void contentRemoved(String name, Repository repo) {
		if (isEnabled()) {
			if (service == null) {
				start();
			}
			if (isExecuting) {
				tempQueue.add(new ChangeEvent(name, ChangeType.Removed));
			} else {
				queue.add(new ChangeEvent(name, ChangeType.Removed));
			}
		}
	}

	protected Runnable createCommand() {
		return new Runnable() {
			@Override
			public void run() {
				// The isExecuting check skips a tick while a previous run is still going; the
				// finally block resets the flag so an exception from a hook does not block later
				// runs.
				if (isEnabled() && hasPendingChanges() && !isExecuting()) {
					synchronized (ScheduledContentChangeExecutor.this) {
						isExecuting = true;
					}
					try {
						preExecute();
						execute();
						postExecute();
					} catch (Exception e) {
						LOG.error(e.getLocalizedMessage(), e);
					} finally {
						isExecuting = false;
					}
				}
			}
		};
	}

	protected ScheduledExecutorService createService() {
		// One thread runs the command, and each thread it creates takes the name from getName().
		return Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, getName());
			}
		});
	}

	private final void execute() {
		Collection<ChangeEvent> processedEvents = new ArrayList<ChangeEvent>();
		for (ChangeEvent event : queue) {
			try {
				if (event.type == ChangeType.Added) {
					handleContentAdded(event.key);
					processedEvents.add(event);
				} else if (event.type == ChangeType.Modified) {
					handleContentModified(event.key);
					processedEvents.add(event);
				} else if (event.type == ChangeType.Removed) {
					handleContentRemoved(event.key);
					processedEvents.add(event);
				}
			} catch (Exception e) {
				LOG.error("Error occurred while processing content change (" + event.type + ") for " + event.key, e);
			}
		}
		// Only handled events are removed: for queue [a, b] where b's handler throws, queue ends
		// as [b] plus any buffered events.
		if (!processedEvents.isEmpty()) {
			queue.removeAll(processedEvents);
			processedEvents.clear();
		}
		synchronized (this) {
			if (!tempQueue.isEmpty()) {
				queue.addAll(tempQueue);
				tempQueue.clear();
			}
		}
	}

	protected String getName() {
		return name;
	}

	protected abstract void handleContentAdded(String key) throws Exception;

	protected abstract void handleContentModified(String key) throws Exception;

	protected abstract void handleContentRemoved(String key) throws Exception;

	public synchronized boolean hasPendingChanges() {
		// tempQueue counts as pending, so a run starts even when only buffered events exist;
		// execute then merges them into queue.
		return isEnabled() && (!queue.isEmpty() || !tempQueue.isEmpty());
	}

	public abstract boolean isEnabled();

	public boolean isExecuting() {
		return isEnabled() && isExecuting;
	}

	protected void postExecute() throws Exception {
		// NO-OP
	}

	protected void preExecute() throws Exception {
		// NO-OP
	}

	public void start() {
		if (isEnabled()) {
			// Shuts down any existing scheduler first, so a restart replaces the schedule rather
			// than adding a second one.
			stop();
			service = createService();
			// With initialDelay or interval of zero or less the service is created but nothing is
			// scheduled, so queued events are never processed.
			if (initialDelay > 0 && interval > 0) {
				service.scheduleAtFixedRate(createCommand(), initialDelay, interval, unit);
			}
		}
	}

	public void stop() {
		if (isEnabled() && service != null && !service.isShutdown()) {
			// shutdown stops future ticks but lets a batch already running finish.
			service.shutdown();
			service = null;
		}
	}

}
