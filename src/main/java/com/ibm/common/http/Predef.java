/*
 * Serves a byte stream as an HTTP response. The request's If-Modified-Since header is checked
 * first and may end the call with 304. Otherwise a content type is derived from the key when none
 * is set, and the body is copied unless the request is HEAD. IO failures become a 500 error.
 */
package com.ibm.common.http;

import com.ibm.kc.utils.MimeTypeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Predef {
	
	private static final Logger LOG = LoggerFactory.getLogger(Predef.class);

	public static interface StreamOpener {
		public InputStream open() throws IOException;
	}
	
	/**
	 * A length of 0 or less means unknown, so no Content-Length is sent; data is opened only when
	 * a body is written.
	 */
	public static void serveData(HttpServletRequest r, HttpServletResponse w, String key, long lastModified, int length, StreamOpener data) {
		if(checkLastModified(r, w, lastModified)) {
			LOG.debug("Not modified: {}", key);
			return;
		}
		
		String ctype = w.getContentType();
		if(ctype == null) {
			ctype = MimeTypeHelper.get(key);
			w.setHeader("Content-Type", ctype);
			// Text and JSON types get UTF-8; the charset suffix on ctype is used only in the log
			// line.
			if(ctype.startsWith("text/") || ctype.endsWith("/json")) {
				w.setCharacterEncoding("UTF-8");
				ctype = ctype + "; charset=UTF-8";
			}
			LOG.debug("Content-Type: {}", ctype);
		}
		
		InputStream in = null;
		try {
			w.setStatus(200);
			
			// HEAD gets status and headers only, so the stream is never opened.
			if(!"HEAD".equals(r.getMethod())) {
				if(length > 0) w.setContentLength(length);
				
				in = data.open();
				OutputStream out = w.getOutputStream();
				int n = IOUtils.copy(in, out);
				LOG.debug("Transmitted {} bytes.", n);
			}
		} catch(IOException e) {
			LOG.debug("Serving failed.", e);
			try {
				// Reporting can fail too, for example once the response is committed; that failure
				// is only logged.
				w.sendError(500, e.getMessage());
			} catch (IOException e1) {
				LOG.debug("Error report failed.", e1);
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	private static boolean checkLastModified(HttpServletRequest r, HttpServletResponse w, long lastModified) {
		// No last modification data available.
		if(lastModified <= 0) return false;
		
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		
		// Compare with the client time. Report 'not modified' if (roughly) equal.
		String header = r.getHeader("If-Modified-Since"); 
		if(header != null) {
			try {
				Date d = format.parse(header);
				// HTTP dates have one-second precision, so a stamp of 12:00:00.700 against a
				// header of 12:00:00 differs by 700 ms and counts as unchanged.
				if((lastModified < d.getTime() + 1000) && (lastModified > d.getTime() - 1000)) {
					w.setStatus(304);
					return true;
				}
			} catch (ParseException e) {
				LOG.debug("Invalid header: {}", header);
			}
		}

		// Return server's last modified date.
		w.setHeader("Last-Modified", format.format(new Date(lastModified)));
		return false;
	}
	
}
