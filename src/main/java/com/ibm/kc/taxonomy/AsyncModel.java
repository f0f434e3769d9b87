package com.ibm.kc.taxonomy;

import com.ibm.common.core.Function;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous model handler.
 *
 * Change request are processed asynchronously by a single daemon thread.
 * This class makes to ensure that requests are processed one at a time
 * and the model is alive as long as JVM alives.
 */
public class AsyncModel<T> {
    private static final Logger LOG =
        LoggerFactory.getLogger(AsyncModel.class);

    /**
     * Timestamps of accepted timed requests not yet run, in ascending order, since only later ones
     * are added.
     */
    private final ArrayDeque<Long> timeQueue = new ArrayDeque<Long>();
    private final String name;
    private final ExecutorService updater;

    // Base object. Must be volatile so that could be updated by another thread.
    private volatile T obj;

    private AsyncModel(final String name) {
        this.name = name;
        // One thread applies every change, so changes never overlap and run in submission order.
        // It is a daemon so it does not keep the JVM alive.
        this.updater = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName(AsyncModel.this.name);
                t.setDaemon(true);
                return t;
            }});
    }

    /**
     * Factory method
     * @param value the initial model instance
     * @param name name of the model for debug purpose
     */
    static public <T> AsyncModel<T> create(T value, String name) {
        AsyncModel<T> ans = new AsyncModel<T>(name);
        // Set before the model is returned, so no change can run before the initial value is in
        // place.
        ans.obj = value;
        return ans;
    }

    /**
     * Gets the base object.
     */
    public T get() {
        return obj;
    }

    /**
     * Submits a change request and waits for completion.
     * @param f function that change the model
     */
    public void submitAndWait(Function<T, T> f) {
        try {
            // Waits until the function has run on the updater thread. Failures are logged, not
            // rethrown.
            submit(f).get();
        }
        catch(InterruptedException e) {
            LOG.error("Interrupted.", e);
        }
        catch(ExecutionException e) {
            LOG.error("Failed to change the model.", e);
        }
    }

    /**
     * Submits a change request.
     * @param f function that change the model.
     */
    public synchronized Future<?> submit(final Function<T, T> f) {
        LOG.debug("Change request is received.");
        return updater.submit(new Runnable() {
                @Override public void run() {
                    final long now=System.currentTimeMillis();
                    // On a RuntimeException, obj keeps its previous value.
                    try { obj=f.apply(obj); } catch(RuntimeException e) {
                        LOG.warn("Unable to update model.", e);
                    }
                    finally {
                        final long time=System.currentTimeMillis()-now;
                        LOG.debug(
                            "Change request is processed in {} milli-seconds.",
                            time);
                    }
                }});
    }

    /**
     * Submits a change request if the timestamp is later than the latest
     * submitted request.  Otherwise the request is discarded and
     * not submitted.
     *
     * Currently multiple levels of timestamps is supported.
     *
     * @param f the function to change the model instance.
     * @param timestamp timestamp of the request
     */
    public synchronized void submit(final Function<T, T> f, long timestamp) {

        //update if timestamp is later than all submitted requests
        if(timeQueue.isEmpty() || (timestamp > timeQueue.getLast())) {
            LOG.debug("Change request is received.");
            // Accepted only if strictly later than the last queued timestamp; an equal timestamp
            // is dropped.
            timeQueue.add(timestamp);
            updater.submit(new Runnable() {
                    @Override public void run() {
                        final long now=System.currentTimeMillis();
                        try{ obj = f.apply(obj); } catch(RuntimeException e) {
                            LOG.warn("Unable to update model.", e);
                        }
                        finally {
                            // the queue is also read and written by submit on other threads
                            synchronized (AsyncModel.this) {
                                // Requests run first in, first out, so the head is this request's
                                // timestamp. Once the queue empties, any timestamp is accepted
                                // again, even an older one.
                                timeQueue.remove();
                            }
                            final long time=System.currentTimeMillis()-now;
                            LOG.debug(
                                "Change request is processed in {} milli-seconds.",
                                time);
                        }
                    }});
        }
    }
}
