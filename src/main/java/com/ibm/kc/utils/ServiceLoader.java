/*
 * Finds implementation class names for a service type and turns them into instances lazily. Names
 * are gathered in a fixed order: META-INF/services resources seen by the class loader (unless
 * skipped), an optional properties file under the JRE lib directory, then a system property named
 * after the type. Instances are created one candidate at a time as iteration reaches them, and
 * each one is kept in a cache keyed by class name. Candidates that cannot be loaded or created are
 * dropped from the shared candidate set.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Preconditions;
import com.ibm.common.core.Strings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service loader that collects implementation candidates from
 * <code>META-INF/services</code> resources, a JRE lib properties file and
 * a system property.
 */
public final class ServiceLoader<T> implements Iterable<T> {
	private final static Logger	logger		= LoggerFactory.getLogger(ServiceLoader.class);

	/**
	 * Maps a candidate class name to its created instance. Entries are added only when a candidate
	 * is instantiated, and cleared on every reload.
	 */
	private final Map<String, T>		cache		= new HashMap<String, T>();
	/**
	 * An ordered set, so a name listed by several sources appears once. It stays at the position
	 * where it was first found, and that order decides iteration order.
	 */
	private final Collection<String>	candidates	= new LinkedHashSet<String>();
	private final Class<T>				type;
	// ClassLoader for the Service class
	private final ClassLoader			classLoader;
	private final String				libName;

	private ServiceLoader(Class<T> type, String libName, ClassLoader classLoader) {
		this.type = type;
		this.libName = libName;
		this.classLoader = classLoader;
	}

	/**
	 * next() can throw NoSuchElementException even after hasNext() returned true, when every
	 * remaining candidate is a '#' line, is not a subtype of the service type, or fails to load.
	 * Those failed names are removed from the shared candidate set through this iterator.
	 */
	public Iterator<T> iterator() {
		final Iterator<String> iter = candidates.iterator();
		return new Iterator<T>() {

			public boolean hasNext() {
				return iter.hasNext();
			}

			public T next() {
				T ans = loadNextCandidateImpl(iter);
				if (ans == null) {
					throw new NoSuchElementException();
				}
				return ans;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Load all candidate services which <code>type</code> is the specified
	 * <code>type</code>.
	 *
	 * @param type
	 * @return
	 */
	public static <T> ServiceLoader<T> load(Class<T> type) {
		// Uses the calling thread's context class loader for both resource lookup and class
		// loading.
		return load(type, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Load all candidate services which <code>type</code> is the specified
	 * <code>type</code>.
	 *
	 * @param type
	 * @param loader
	 * @return
	 */
	public static <T> ServiceLoader<T> load(Class<T> type, ClassLoader loader) {
		ServiceLoader<T> result = new ServiceLoader<T>(type, null, loader);
		result.reload();
		return result;
	}

	/**
	 * Load available service(s) based on
	 * <code>$JAVA_HOME/lib/<code>#propName</code></code> extension specification.
	 *
	 * @return a new instance of <code>ServiceLoader<code>, this instance will be with
	 *         zero size if an exception has been caught.
	 */
	public static <T> ServiceLoader<T> loadInstalled(Class<T> type, String propName) {
		Preconditions.checkNotNull(propName);
		ServiceLoader<T> result = new ServiceLoader<T>(type, propName, Thread.currentThread().getContextClassLoader());
		// Only check the JRE extension, don't look at other "reflective places"
		result.skipClassPathCheck = true;
		result.reload();
		return result;
	}

	/**
	 * Re-scan candidate services.
	 */
	public void reload() {
		// Names whose classes can no longer be found are removed first, and then the sources are
		// scanned again. Names already in the set keep their earlier position.
		verifyCandidates();
		if (!skipClassPathCheck) {
			checkClassPath();
		}
		if (Strings.length(libName) > 0) {
			checkLibExtension(libName);
		}
		checkSystemProperty();

		// Only the first loadable candidate is instantiated here, so size() is 0 or 1 right after
		// a reload. Later instances are created as the iterator reaches them.
		cache.clear();
		try {
			loadNextCandidateImpl(candidates.iterator());
		} catch (NoSuchElementException ignored) {
		}
	}

	@SuppressWarnings("unused")
	private void checkSystemProperty() {
		// The property key is the service type's fully qualified name. Blank or missing values add
		// nothing.
		String candidate = System.getProperty(type.getName(), "").trim();
		if (candidate.length() > 0) {
			candidates.add(candidate);
		}
	}

	@SuppressWarnings("unused")
	private void checkLibExtension(String filename) {
		// Reads <java.home>/lib/<filename> as properties and takes the entry keyed by the type's
		// fully qualified name. A missing file is ignored without logging.
		final String JAVA_HOME = System.getProperty("java.home");
		if (JAVA_HOME != null) {
			String configName = JAVA_HOME + "/lib/" + filename;
			try {
				InputStream is = new FileInputStream(configName);
				Properties props = StreamUtils.toProps(is);
				String impl = props.getProperty(type.getName(), "").trim();
				if (impl.length() > 0) {
					candidates.add(impl);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				logger.warn("Unable to parse lib extension file: " + configName, e);
			}
		}
	}

	/**
	 * Advances iter until a candidate yields an instance, and returns null when the candidates run
	 * out. Names starting with '#' are skipped and left in place. A cached instance is returned
	 * without reloading its class. A class that is not a subtype of the service type is skipped
	 * but kept. A name that fails with a class-loading, instantiation or access error is logged
	 * and removed through iter.
	 */
	private T loadNextCandidateImpl(Iterator<String> iter) {
		while (iter.hasNext()) {
			String candidate = iter.next();
			if (candidate.startsWith("#")) {
				continue;
			}
			T obj = cache.get(candidate);
			if (obj != null) {
				return obj;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<T> impl = (Class<T>) Class.forName(candidate, false, classLoader);
				if (!type.isAssignableFrom(impl)) {
					continue;
				}
				if (impl.isEnum()) {
					// For an enum implementation, the first declared constant is used as the
					// service instance instead of calling a constructor.
					obj = impl.getEnumConstants()[0];
				} else {
					obj = impl.newInstance();
				}
				cache.put(candidate, obj);
				return obj;
			} catch (ClassNotFoundException e) {
				logger.warn("Service {} is not available during instantiation phase.", candidate);
			} catch (InstantiationException e) {
				logger.warn("Service {} is not instantiatable.", candidate);
			} catch (IllegalAccessException e) {
				logger.warn("Service {} constructor is not accessible.", candidate);
			}
			// Remove unable service candidates
			iter.remove();
		}
		return null;
	}

	@SuppressWarnings("unused")
	private void checkClassPath() {
		String resName = "META-INF/services/" + type.getName();
		try {
			// Collects every matching resource visible to the class loader, such as one per jar
			// that declares the service.
			Collection<URL> resourceURLs = Collections.list(classLoader.getResources(resName));
			for (URL url : resourceURLs) {
				try {
					InputStream inStream = url.openStream();
					final BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
					try {
						String impl = null;
						// Each non-blank trimmed line becomes a candidate as written. Comment
						// lines are kept here and skipped later, at load time.
						while ((impl = reader.readLine()) != null) {
							impl = impl.trim();
							if (impl.length() > 0) {
								candidates.add(impl);
							}
						}
					} finally {
						try {
							reader.close();
						} finally {
							inStream.close();
						}
					}
				} catch (IOException e) {
					// A failure in one resource is logged, and scanning continues with the
					// remaining URLs.
					logger.warn("Unable to parse service {} under resource URL {}", type.getName(), url);
					logger.debug("stack trace:", e);
				}
			}
		} catch (IOException e) {
			logger.warn("Unable to find resources: " + resName, e);
		}
	}

	/**
	 * Uses the same non-initializing Class.forName lookup as loading. It runs on every reload, so
	 * candidates whose classes have disappeared do not linger.
	 */
	private void verifyCandidates() {
		Set<String> obsoleteCandidates = new HashSet<String>();
		for (String candidate : candidates) {
			try {
				Class.forName(candidate, false, classLoader);
			} catch (ClassNotFoundException e) {
				obsoleteCandidates.add(candidate);
			}
		}
		candidates.removeAll(obsoleteCandidates);
	}

	/**
	 * TRUE if only check the JRE extension libraries during first scanning.
	 */
	boolean skipClassPathCheck = false;

	/**
	 * Counts instantiated services, not discovered names.
	 */
	int size() {
		return cache.size();
	}

}
