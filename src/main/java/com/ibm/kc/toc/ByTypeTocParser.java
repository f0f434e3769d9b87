/*
 * Routes a TOC source to the parser registered for its file type. The registry is built once from
 * service-loaded TocParser implementations that carry a @Type annotation.
 */
package com.ibm.kc.toc;

import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.ServiceLoader;
import com.ibm.kc.utils.Sources;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate TOC parsing to target parser with specified type.
 */
class ByTypeTocParser implements TocParser {
	private static final Logger LOG = LoggerFactory.getLogger(ByTypeTocParser.class);
	private static final Map<String, TocParser> parsers = new HashMap<String, TocParser>();

	static {
		// Implementations without @Type are ignored; when two share a type, the one seen first is
		// kept and the later one is only logged.
		for (TocParser parser : ServiceLoader.load(TocParser.class)) {
			Class<? extends TocParser> clazz = parser.getClass();
			if (clazz.isAnnotationPresent(Type.class)) {
				String type = clazz.getAnnotation(Type.class).value();
				TocParser other = parsers.get(type);
				if (other != null) {
					LOG.warn("Conflict: {}(ignored) and {}", clazz, other.getClass());
				} else {
					LOG.info("Found TOC parser {}({})", clazz, type);
					parsers.put(type, parser);
				}
			}
		}
	}

	@Override
	public Toc parse(Repository repo, Sources.Source t) {
		// The key is split at its first ':' or '/', so 'book:maps/a.ditamap' gives the path
		// 'maps/a.ditamap'; a key with neither character yields null.
		String[] parts = t.getKey().split("[:/]", 2);

		if (parts.length < 2) {
			return null;
		}

		String path = Locales.deLocaled(parts[1]);
		// Strings.last with '.' selects the lookup value, which must equal a @Type value such as
		// DITATocBuilder's 'ditamap'.
		TocParser parser = parsers.get(Strings.last(path, '.'));
		if (parser != null) {
			return parser.parse(repo, t);
		} else {
			LOG.warn("Ignore non-supported TOC fragments: {}", t.getKey());
			return null;
		}
	}
}
