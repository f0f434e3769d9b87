/*
 * Wraps a FolderMonitor.Listener so each add, update and remove runs as a task on the given
 * executor, and the Future of each is kept in a queue. The wrapped listener may therefore run on
 * other threads, and whether events overlap depends on the executor. done() takes futures in
 * submission order and waits for each. A failed or interrupted task is logged, and waiting goes
 * on, so done() returns only once the queue is empty.
 */
package com.ibm.kc.content;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentListener implements FolderMonitor.Listener {

    private static final Logger LOG = LoggerFactory.getLogger(ConcurrentListener.class);

    private final FolderMonitor.Listener base;
    private final ExecutorService runner;
    private final Queue<Future<?>> tasks = new LinkedList<Future<?>>();

    public ConcurrentListener(FolderMonitor.Listener base, ExecutorService runner) {
        this.base = base;
        this.runner = runner;
    }

    public void add(final File file) {
        tasks.add(runner.submit(new Runnable() {
            public void run() {
                base.add(file);
            }
        }));
    }

    public void update(final File file) {
        tasks.add(runner.submit(new Runnable() {
            public void run() {
                base.update(file);
            }
        }));
    }

    public void remove(final File file) {
        tasks.add(runner.submit(new Runnable() {
            public void run() {
                base.remove(file);
            }
        }));
    }

    public void done() {
        while (!tasks.isEmpty()) {
            try {
                // The future has already been removed by poll, so after an interruption the loop
                // moves on to the next task without waiting for this one again.
                tasks.poll().get();
            } catch (InterruptedException e) {
                LOG.warn("Job is interrupted.", e);
            } catch (ExecutionException e) {
                LOG.warn("Job execution failed", e);
            }
        }
    }
}
