package com.ibm.kc.sitemap;

import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.TaxonomyHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the Sitemap Pre-Builder Service. It is responsible to
 * start the Sitemap Pre-Builder and provide the ability to control its internal
 * state. By default, this service runs at the configured interval in minutes,
 * with an initial delay of one (1) minute. It is possible to set a different
 * delay, interval and timing unit via the class constructor, however.
 */
public class SitemapPreBuilderService {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOG = LoggerFactory
			.getLogger(SitemapPreBuilderService.class);

	/**
	 * The initial delay, in the configured time unit.
	 */
	private long initialDelay = 1;

	/**
	 * The interval, in the configured time unit.
	 */
	private long interval = -1;

	/**
	 * The repository instance.
	 */
	private Repository repo = null;

	/**
	 * The service instance.
	 */
	private ScheduledExecutorService service = null;

	/**
	 * The time unit.
	 */
	private TimeUnit unit = null;

	/**
	 * Default constructor.
	 * 
	 * @param repo
	 */
	public SitemapPreBuilderService(Repository repo) {
		// The executor built by start() runs with the repository given here. When it is null,
		// every scheduled run does nothing.
		this.repo = repo;
		// An interval of zero or less from configuration leaves start() with nothing to schedule.
		this.interval = SitemapConfig.getInterval();
		this.unit = TimeUnit.MINUTES;
	}

	/**
	 * Constructor.
	 * 
	 * @param repo
	 * @param initialDelay
	 * @param interval
	 * @param unit
	 */
	public SitemapPreBuilderService(Repository repo, long initialDelay,
			long interval, TimeUnit unit) {
		this.repo = repo;
		this.initialDelay = initialDelay;
		this.interval = interval;
		this.unit = unit;
	}

	/**
	 * Creates the service command.
	 * 
	 * @return Runnable
	 */
	protected Runnable createCommand() {
		// RuntimeException is caught because the executor never runs a periodic task again once it
		// throws. An Error still ends the schedule.
		return new Runnable() {

			@Override
			public void run() {
				// The enabled flag is checked on every run, not once at start.
				if (isEnabled()) {
					if (repo != null) {
						// Call Sitemap Pre-Builder
						try {
							new SitemapPreBuilder(repo).build();
						} catch (RuntimeException e) {
							LOG.error("Error generating sitemaps", e);
						}
					}
				}
			}

		};
	}

	/**
	 * Creates the service instance.
	 * 
	 * @return ScheduledExecutorService
	 */
	private ScheduledExecutorService createService() {
		// A single thread means fixed-rate runs never overlap. A build that overruns the interval
		// delays the next run instead.
		return Executors.newScheduledThreadPool(1, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, getServiceName());
			}

		});
	}

	/**
	 * Returns the service name.
	 * 
	 * @return String
	 */
	private String getServiceName() {
		return SitemapPreBuilderService.class.getSimpleName();
	}

	/**
	 * Returns if the Sitemap Pre-Builder Service enabled or not.
	 * 
	 * @return <code>true</code> or <code>false</code>.
	 */
	public boolean isEnabled() {
		return SitemapConfig.isEnabled();
	}

	/**
	 * Starts the Sitemap Pre-Builder Service.
	 */
	public void start() {
		// Shutting down any previous executor first stops repeated start() calls from leaving a
		// second schedule running.
		stop(); // stop current service

		service = createService();
		// Both delay and interval must be positive, so a zero initial delay also disables it.
		// Otherwise the new executor stays idle and the two helper services are not started.
		if (initialDelay > 0 && interval > 0) {
			LOG.info("Starting sitemap pre-builder service"); //$NON-NLS-1$

			// Start GSS URL Mapping service
			GSSURLMapping.start();

			// Start taxonomy helper
			TaxonomyHelper.start();

			// Start service
			service.scheduleAtFixedRate(createCommand(), initialDelay, interval,
					unit);
		}
	}

	/**
	 * Stop the Sitemap Pre-Builder Service.
	 */
	public void stop() {
		if (service != null && !service.isShutdown()) {
			LOG.info("Stopping sitemap pre-builder service"); //$NON-NLS-1$

			// Stop GSS URL Mapping service
			GSSURLMapping.stop();

			// Stop taxonomy helper
			TaxonomyHelper.stop();

			// shutdown() lets a running build finish and cancels later runs. Clearing the field
			// makes further stop() calls do nothing until start() runs again.
			service.shutdown();
			service = null;
		}
	}

}
