/*
 * Maps string keys to Source objects through a per-thread stack of Resolvers. When a thread's
 * stack is empty, a process-wide default found through ServiceLoader is used. forName wraps each
 * resolved source in a ConvertibleSource. Its as() method converts the source to a requested type
 * using Convertors held in a global registry keyed by target type, and falls back to the wrapped
 * source's own as(). Unresolvable keys map to the InvalidSource singleton, and put and delete are
 * shortcuts built on forName. cleanup() clears the calling thread's resolver stack and the
 * registry shared by all threads.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All definitions about Source abstraction
 */
public final class Sources {
	private static Logger	LOG	= LoggerFactory.getLogger(Sources.class);

	public static interface Source {

		boolean exists();

		/** refresh the attributes which have been cached. */
		void refresh();

		String getMimeType();

		String getKey();

		long getLastModified();

		long getContentLength();

		InputStream openInputStream() throws IOException;

		OutputStream openOutputStream() throws IOException;

		/** delete the source from source referring */
		void delete();

		/** touch the source */
		void touch();

		<T> T as(Class<T> type) throws IOException;
	}

	/**
	 * sourceType and targetType decide where a convertor is registered and what input
	 * ConvertibleSource.as prepares for it. A sourceType of Source means the convertor receives
	 * the wrapping source itself.
	 */
	public static interface Convertor {
		public Class<?> sourceType();

		public Class<?> targetType();

		public boolean fit(Object obj);

		public Object apply(Object obj) throws IOException;
	}

	public static interface Resolver {
		public Source resolve(String key);
	}

	/**
	 * Null-object source: it never exists, has an unknown content length of -1, and throws
	 * SourceNotFoundException when any stream is requested. Mutating calls do nothing.
	 */
	public static enum InvalidSource implements Source {
		INSTANCE;

		@Override
		public boolean exists() {
			return false;
		}

		@Override
		public InputStream openInputStream() throws IOException {
			throw new SourceNotFoundException();
		}

		@Override
		public long getContentLength() {
			return -1;
		}

		@Override
		public String getKey() {
			return "InvalidSource";
		}

		@Override
		public String getMimeType() {
			// A wrapper treats this value as unknown and derives a MIME type from its own key
			// instead.
			return "*/*";
		}

		@Override
		public long getLastModified() {
			// Returns the time of each call, so the value is different on every read.
			return System.currentTimeMillis();
		}

		@Override
		public void refresh() {
		}

		@Override
		public void delete() {
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			throw new SourceNotFoundException();
		}

		@Override
		public void touch() {
		}

		@Override
		public <T> T as(Class<T> type) {
			// The only supported conversion is to Source itself, and every other type gives null.
			if (Source.class.equals(type)) {
				return (T) this;
			}
			return null;
		}

	}

	public static class SourceNotFoundException extends IOException {

		private static final long serialVersionUID = 7146052790143547948L;

		public SourceNotFoundException(Throwable e) {
			// The message is left null and only the cause is recorded.
			super.initCause(e);
		}

		public SourceNotFoundException() {
		}

		public SourceNotFoundException(String msg) {
			super(msg);
		}
	}

	/**
	 * Each thread gets its own stack, so push/pop pairs on one thread do not affect how other
	 * threads resolve keys.
	 */
	private static ThreadLocal<Stack<Resolver>>	resolvers	= new ThreadLocal<Stack<Resolver>>() {

																@Override
																protected Stack<Resolver> initialValue() {
																	return new Stack<Resolver>();
																}

															};

	/**
	 * Never returns null. A resolver's IllegalArgumentException is turned into
	 * InvalidSource.INSTANCE.
	 */
	public static Source forName(String key) {
		Stack<Resolver> stack = resolvers.get();
		try {
			// The most recently pushed resolver on this thread wins, and the global default is
			// used only when nothing is pushed.
			Source ans = stack.isEmpty() ? DEFAULT_RESOLVER.resolve(key) : stack.peek().resolve(key);
			if (ans instanceof ConvertibleSource) {
				return ans;
			}

			// The wrapper carries the requested key. That key is used for getKey() and the MIME
			// fallback, even if the resolved source reports a different key.
			return new ConvertibleSource(ans, key);
		} catch (IllegalArgumentException ignored) {
		}

		return InvalidSource.INSTANCE;
	}

	public static class SourceWrapper implements Source {
		private final Source	impl;

		private final String	key;

		protected SourceWrapper(Source impl, String key) {
			this.impl = impl;
			this.key = key;
		}

		protected SourceWrapper(Source impl) {
			this(impl, impl.getKey());
		}

		/**
		 * Strips plain <code>SourceWrapper</code> layers from <code>impl</code>
		 * and wraps the result under the given key.
		 */
		public static Source wrap(Source impl, String key) {
			// Only layers whose class is exactly SourceWrapper are removed. Subclasses such as
			// ConvertibleSource stop the loop and become the new inner source.
			while (SourceWrapper.class.equals(impl.getClass())) {
				impl = ((SourceWrapper) impl).unwrap();
			}
			return new SourceWrapper(impl, key);
		}

		public Source unwrap() {
			return impl;
		}

		public String toString() {
			return getKey();
		}

		@Override
		public <T> T as(Class<T> type) throws IOException {
			return impl.as(type);
		}

		@Override
		public void delete() {
			impl.delete();
		}

		@Override
		public boolean exists() {
			return impl.exists();
		}

		@Override
		public long getContentLength() {
			return impl.getContentLength();
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public long getLastModified() {
			return impl.getLastModified();
		}

		@Override
		public String getMimeType() {
			String ans = impl.getMimeType();
			return "*/*".equals(ans) ? MimeTypeHelper.get(getKey()) : ans;
		}

		@Override
		public InputStream openInputStream() throws IOException {
			return impl.openInputStream();
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			return impl.openOutputStream();
		}

		@Override
		public void refresh() {
			impl.refresh();
		}

		@Override
		public void touch() {
			impl.touch();
		}

	}

	public static class ConvertibleSource extends SourceWrapper {
		public ConvertibleSource(Source impl, String key) {
			super(impl, key);
		}

		@Override
		public <T> T as(Class<T> type) throws IOException {
			// Asking for Source returns this wrapper, not the inner source, so the key and
			// conversion behaviour are preserved.
			if (Source.class.equals(type)) {
				return (T) this;
			}

			List<Option<Convertor>> candidates = convertorRegistry.get(type);
			if (null != candidates) {
				// latest registered convertors are tried first
				int size = candidates.size();
				// Newer registrations take priority. The first convertor whose fit() accepts the
				// input decides the result.
				for (int i = size - 1; i >= 0; i--) {
					Option<Convertor> option = candidates.get(i);
					if (null == option || option.isEmpty()) {
						continue;
					}
					Convertor candidate = option.get();
					if (null != candidate) {
						if (Source.class.equals(candidate.sourceType())) {
							if (candidate.fit(this)) {
								return (T) candidate.apply(this);
							}
						} else {
							// Convertors can chain: for a convertor from type A, this source is
							// first converted to A through the same registry, and that A value is
							// fed to fit() and apply().
							Object obj = as(candidate.sourceType());
							if (null != obj && candidate.fit(obj)) {
								return (T) candidate.apply(obj);
							}
						}
					}
				}// end for
			}

			// When no convertor fits, the wrapped source's own as() is asked.
			return super.as(type);
		}

	}

	/**
	 * Target type to convertors in registration order. Writes go through the synchronized
	 * register; cleanup() clears it without that lock.
	 */
	private static final Map<Class<?>, List<Option<Convertor>>>	convertorRegistry	= new HashMap<Class<?>, List<Option<Convertor>>>();

	/**
	 * Wraps InvalidSource, so any method a subclass does not override reports a missing source.
	 * Subclasses must supply as().
	 */
	public static abstract class VirtualSource extends SourceWrapper {
		protected VirtualSource() {
			super(InvalidSource.INSTANCE);
		}

		public abstract <T> T as(Class<T> type) throws IOException;
	}

	/**
	 * Returns the Option that was stored, so the caller holds the same entry the registry uses.
	 */
	public static synchronized Option<Convertor> register(Convertor convertor) {
		Class<?> type = convertor.targetType();
		Option<Convertor> ans = Option.some(convertor);

		List<Option<Convertor>> convertors = convertorRegistry.get(type);
		if (null != convertors) {
			convertors = convertorRegistry.get(type);
			boolean needClean = false;
			// Check if need be clean up
			int count = 0;
			int emptyCount = 0;
			for (Option<Convertor> option : convertors) {
				count++;
				if (!option.isEmpty()) {
					continue;
				}
				emptyCount++;
				// Cleanup is triggered once empty entries exceed half of the entries scanned so
				// far. For example, with [X, empty, empty], the counts are 1/0, then 2/1 (2 > 2 is
				// false), then 3/2 (4 > 3), so the list is cleaned.
				if ((emptyCount * 2) > count) {
					needClean = true;
					break;
				}
			}
			// Clean up
			if (needClean) {
				// A compacted copy replaces the list in the map, and the new convertor is appended
				// last, so it is tried first.
				List<Option<Convertor>> clone = new ArrayList<Option<Convertor>>();
				for (Option<Convertor> option : convertors) {
					if (null == option || option.isEmpty()) {
						continue;
					}
					clone.add(option);
				}
				clone.add(ans);
				convertorRegistry.put(type, clone);
				return ans;
			} else {// end clean up
				convertors.add(ans);
				return ans;
			}
		} else {
			convertors = new ArrayList<Option<Convertor>>();
			convertors.add(ans);
			convertorRegistry.put(type, convertors);
			return ans;
		}
	}

	static {
		// Runs when Sources is first initialized. The first resolver the ServiceLoader can
		// instantiate becomes the default, and the rest are only logged.
		Iterator<Resolver> iter = ServiceLoader.load(Resolver.class).iterator();
		if (iter.hasNext()) {
			Resolver sr = iter.next();
			LOG.info("Found source resolver: {}", sr.getClass().getName());
			DEFAULT_RESOLVER = sr;
			// check if multiple candidates
			if (iter.hasNext()) {
				List<String> candidates = new ArrayList<String>();
				while (iter.hasNext()) {
					candidates.add(iter.next().getClass().getName());
				}
				LOG.debug("Found {} another candidate source resolvers.", candidates.size());
				for (String candidate : candidates) {
					LOG.debug("Found candidate: {}", candidate);
				}
			}
		} else {
			// With no resolver available, every key resolves to InvalidSource.
			DEFAULT_RESOLVER = NoResolver.INSTANCE;
		}
	}

	/**
	 * The field has no initializer, so the value assigned by the static block above is kept.
	 */
	private static Resolver DEFAULT_RESOLVER;

	/** push new resolver for future <code>#forName</code> calls. */
	public static void push(Resolver resolver) {
		// Each push should be matched by pop() on the same thread, or later forName calls on that
		// thread keep using this resolver.
		resolvers.get().push(resolver);
	}

	public static Resolver pop() {
		// Popping an empty stack throws java.util.EmptyStackException.
		return resolvers.get().pop();
	}

	public static enum NoResolver implements Resolver {
		INSTANCE;

		@Override
		public Source resolve(String key) {
			return InvalidSource.INSTANCE;
		}
	}

	public static final class NoResolver2 implements Resolver {

		@Override
		public Source resolve(String key) {
			return InvalidSource.INSTANCE;
		}
	}

	/**
	 * Writes the given input to the source resolved for <code>key</code>
	 * 
	 * @param key
	 * @param in the input to copy
	 * @return the resolved source
	 * @throws IOException
	 */
	public static Source put(String key, InputStream in) throws IOException {
		// For an unresolved key, openOutputStream throws SourceNotFoundException before anything
		// is copied.
		Source ans = forName(key);
		OutputStream out = ans.openOutputStream();
		StreamUtils.copyThenClose(in, out);
		return ans;
	}

	/**
	 * Shortcut of <code>Sources.forName(key).delete</code>
	 * 
	 * @param key
	 * @return the resolved source
	 */
	public static Source delete(String key) {
		Source ans = forName(key);
		ans.delete();
		return ans;
	}

	/**
	 * Clears only the calling thread's resolver stack, but empties the convertor registry for all
	 * threads.
	 */
	public static void cleanup() {
		resolvers.remove();
		convertorRegistry.clear();
	}

}
