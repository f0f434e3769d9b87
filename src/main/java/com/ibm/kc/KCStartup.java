/*
 * Runs once when the servlet context starts and once when it stops, and keeps what start-up
 * created in fields so shutdown can undo it. Start-up goes configuration, index, components,
 * folder monitors, component readiness, periodic refresh, then sitemaps. Shutdown stops the
 * background work first and the configuration and index last.
 */
package com.ibm.kc;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.ContentChangeHandler;
import com.ibm.kc.content.Repository;
import com.ibm.kc.lucene.IndexConfig;
import com.ibm.kc.sitemap.SitemapPreBuilderService;
import com.ibm.kc.utils.Monitors;
import com.ibm.kc.utils.ServiceLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts KC with the web application: the configuration and its file monitor, the index
 * component, the components listed in META-INF/services/com.ibm.kc.KCComponent, the monitors of
 * the conf.path folders that install the books, and the sitemap pre-builder; and stops them again.
 */
public class KCStartup implements ServletContextListener {

	private static final Logger LOG = LoggerFactory.getLogger(KCStartup.class);

	/**
	 * Only components whose start succeeded, in start order, so that only they are made ready and
	 * stopped.
	 */
	private final List<KCComponent> components = new ArrayList<KCComponent>();

	private final List<Monitors.Monitor> monitors = new ArrayList<Monitors.Monitor>();

	private ScheduledExecutorService refresher;

	private SitemapPreBuilderService sitemaps;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// The configuration is checked and connected first, because the steps below read the
		// monitor interval and conf.path from it.
		KCConfig.checkKCHome();
		KCConfig.connect();
		IndexConfig.startup();

		for (KCComponent component : ServiceLoader.load(KCComponent.class)) {
			try {
				component.start();
				components.add(component);
			} catch (Exception e) {
				LOG.error("Error starting component " + component.getClass().getName(), e);
			}
		}

		Repository repo = Instance.getRepository();
		int cycle = KCConfig.getAsInt(KCProperties.CONF_MONITOR_INTERVAL);
		// The value is split on commas with no trimming, so "a,b" gives two folders, each with its
		// own monitor on the same cycle.
		for (String folder : KCConfig.get(KCProperties.CONF_PATH).split(",")) {
			monitors.add(repo.monitor(new File(folder), cycle));
		}
		// The first refresh runs on this thread, so the folders have been scanned before any
		// component is told it is ready.
		refreshMonitors();

		for (KCComponent component : components) {
			if (component instanceof KCComponent2) {
				try {
					((KCComponent2) component).ready();
				} catch (Exception e) {
					LOG.error("Error completing component " + component.getClass().getName(), e);
				}
			}
		}

		// A daemon thread, so a refresh still running cannot keep the JVM alive.
		refresher = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "KC Configuration Monitor");
				thread.setDaemon(true);
				return thread;
			}
		});
		// The first refresh runs cycle seconds after start-up. scheduleWithFixedDelay rejects a
		// delay of zero or less, hence the floor of one second: a cycle of 0 refreshes at once and
		// then every second.
		refresher.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				refreshMonitors();
			}
		}, cycle, Math.max(cycle, 1), TimeUnit.SECONDS);

		sitemaps = new SitemapPreBuilderService(repo);
		sitemaps.start();
	}

	/**
	 * Each monitor's failure is caught on its own, so one bad folder does not skip the rest. The
	 * catch also keeps the task from throwing, which would cancel its later scheduled runs.
	 */
	private void refreshMonitors() {
		for (Monitors.Monitor monitor : monitors) {
			try {
				monitor.refresh();
			} catch (RuntimeException e) {
				LOG.error("Error refreshing configuration monitor", e);
			}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// The null checks cover a start-up that failed before these services were created.
		if (sitemaps != null) {
			sitemaps.stop();
		}
		if (refresher != null) {
			// shutdownNow also interrupts a refresh that is in progress, so no refresh runs after
			// the monitors below are disconnected.
			refresher.shutdownNow();
		}
		for (Monitors.Monitor monitor : monitors) {
			monitor.disconnect();
		}
		for (ContentChangeHandler handler : Instance.getRepository().getContentUpdaterHandlers()) {
			if (handler instanceof LifeCycle) {
				try {
					((LifeCycle) handler).stop();
				} catch (Exception e) {
					LOG.error("Error stopping " + handler.getClass().getName(), e);
				}
			}
		}
		// Reversing the list in place stops the last started component first.
		Collections.reverse(components);
		for (KCComponent component : components) {
			try {
				component.stop();
			} catch (Exception e) {
				LOG.error("Error stopping component " + component.getClass().getName(), e);
			}
		}
		KCConfig.disconnect();
		IndexConfig.shutdown();
	}
}
