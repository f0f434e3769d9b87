package com.ibm.kc.utils;

import java.util.Properties;

/**
 * MimeTypeHelper is responsible of identifying proper mime type for a file
 * based on its extension.
 */
public final class MimeTypeHelper {
	private static final Properties props = StreamUtils.toProps("META-INF/mime.types");
	private static final String DEFAULT_TYPE = "*/*";

	public static String get(final String filename) {
		if (filename == null) {
			return DEFAULT_TYPE;
		} else {
			final int pos = filename.lastIndexOf('.');
			return pos < 0 ? guess(filename) : guess(filename.substring(pos + 1));
		}
	}

	private static String guess(final String extName) {
		return props.getProperty(extName, DEFAULT_TYPE);
	}
}
