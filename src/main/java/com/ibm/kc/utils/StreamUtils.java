package com.ibm.kc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public final class StreamUtils {

	/**
	 * Copies the input to the output and flushes the output; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
		out.flush();
	}

	/**
	 * Copies the input to the output, then closes both.
	 */
	public static void copyThenClose(InputStream in, OutputStream out) throws IOException {
		try {
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			out.close();
		}
	}

	/**
	 * Loads properties from the input, then closes it.
	 */
	public static Properties toProps(InputStream in) throws IOException {
		Properties props = new Properties();
		try {
			props.load(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return props;
	}

	private StreamUtils() {
	}
}
