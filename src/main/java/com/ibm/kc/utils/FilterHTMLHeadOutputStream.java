package com.ibm.kc.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passes an HTML page through and puts the given bytes into its head, right after the
 * <code>&lt;head&gt;</code> start tag. A page without a head start tag before its body, or within
 * its first {@value #MAX_SEARCH} bytes, passes unchanged.
 */
public class FilterHTMLHeadOutputStream extends FilterOutputStream {

	private static final int MAX_SEARCH = 65536;

	/**
	 * Group 2 is set only when a body start tag comes first. The required whitespace or '>' after
	 * "head" keeps "<header>" from matching.
	 */
	private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>|(<body)", Pattern.CASE_INSENSITIVE);

	private final byte[] head;

	private final boolean closeTarget;

	// what has come before the head start tag was found; null once it is found or given up
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * @param closeTarget whether closing this stream closes the stream it writes to
	 */
	public FilterHTMLHeadOutputStream(OutputStream out, byte[] head, boolean closeTarget) {
		super(out);
		this.head = head;
		this.closeTarget = closeTarget;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (buffer == null) {
			out.write(b, off, len);
			return;
		}
		buffer.write(b, off, len);
		// The whole buffer is searched again on each write, so a tag split across writes is still
		// found.
		byte[] bytes = buffer.toByteArray();
		// one char a byte, so that a position in the text is a position in the bytes
		Matcher m = HEAD.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
		boolean found = m.find();
		if (found && m.group(2) == null) {
			buffer = null;
			out.write(bytes, 0, m.end());
			out.write(head);
			out.write(bytes, m.end(), bytes.length - m.end());
		} else if (found || bytes.length > MAX_SEARCH) {
			passBuffer();
		}
	}

	private void passBuffer() throws IOException {
		if (buffer != null) {
			buffer.writeTo(out);
			buffer = null;
		}
	}

	@Override
	public void flush() throws IOException {
		// Flushing before the head tag is found gives up the insertion.
		passBuffer();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		// Without closeTarget the target stays open, but it is still flushed.
		try {
			flush();
		} finally {
			if (closeTarget) {
				out.close();
			}
		}
	}
}
