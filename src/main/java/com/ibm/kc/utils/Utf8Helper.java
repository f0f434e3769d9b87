/*
 * Converts between strings, byte arrays, streams, files and URL-encoded text, naming UTF-8 in each
 * conversion. The static methods are independent except toStream, which goes through toBytes; on
 * an unsupported-encoding error they fall back to the platform default charset or return the input
 * unchanged.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Preconditions;
import com.ibm.common.core.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utf8Helper {
	private static final Logger LOG = LoggerFactory.getLogger(Utf8Helper.class);
	private static final String defEncoding = "UTF-8";
	private static final Charset defCharset = Charset.forName(defEncoding);

	private Utf8Helper() {
	}

	/**
	 * Turns the String into a byte array in UTF8
	 * 
	 * @param str
	 * @return the UTF8 bytes
	 */
	public static byte[] toBytes(String str) {
		// UTF-8 must be supported on every Java platform, so the default-charset branch is there
		// only to satisfy the checked exception.
		try {
			return str.getBytes(defCharset.name());
		} catch (UnsupportedEncodingException uee) {
			return str.getBytes();
		}
	}

	public static String toString(byte bytes[]) {
		// Arrays of 1024000 bytes or more are refused before any decoding; a 1023999-byte array
		// still passes.
		Preconditions.checkArgument(bytes.length < 1024000,
				"Doesn't support String larger than 1M bytes. " + bytes.length);

		try {
			return new String(bytes, defCharset.name());
		} catch (UnsupportedEncodingException uee) {
			return new String(bytes);
		}
	}

	/**
	 * The stream is closed even when reading fails, and a failure while closing is only logged, so
	 * it never replaces the read's result or exception.
	 */
	public static String toString(final InputStream is) throws IOException {
		try {
			return IOUtils.toString(is, defEncoding);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
	}

	public static String toString(File file) throws IOException {
		return FileUtils.readFileToString(file, defEncoding);
	}

	public static InputStream toStream(final String str) {
		return new ByteArrayInputStream(toBytes(str));
	}

	public static String decode(final String value) {
		try {
			// Input judged blank by Strings.isBlank is handed back as is; otherwise '+' becomes a
			// space and %XX escapes are decoded as UTF-8 bytes.
			return Strings.isBlank(value) ? value : URLDecoder.decode(value,
					defEncoding);
		} catch (UnsupportedEncodingException e) {
			LOG.error(e.getLocalizedMessage(), e);
			return value;
		}
	}

	public static String encode(final String value) {
		try {
			return Strings.isBlank(value) ? value : URLEncoder.encode(value,
					defEncoding);
		} catch (UnsupportedEncodingException e) {
			LOG.error(e.getLocalizedMessage(), e);
			return value;
		}
	}

	public static Writer toWriter(OutputStream out) {
		return new OutputStreamWriter(out, defCharset);
	}
}
