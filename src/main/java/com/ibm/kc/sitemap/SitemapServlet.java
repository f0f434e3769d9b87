/*
 * Answers each GET by resolving the request's path info against the configured sitemap folder,
 * sending 404 unless that names a regular file, then passing the file's name, modification time,
 * length and a deferred stream opener to Predef.serveData.
 */
package com.ibm.kc.sitemap;

import com.ibm.common.http.Predef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files that the sitemap pre-builder writes under sitemap.path at &lt;ctx&gt;/sitemap/*.
 */
public class SitemapServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		File folder = new File(SitemapConfig.getSitemapPath());
		// A request with no path info looks for a file literally named "null".
		final File file = new File(folder, String.valueOf(req.getPathInfo()));
		if (!file.isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType(getServletContext().getMimeType(file.getName()));
		Predef.serveData(req, resp, file.getName(), file.lastModified(), (int) file.length(), new Predef.StreamOpener() {
			@Override
			public InputStream open() throws IOException {
				return new FileInputStream(file);
			}
		});
	}
}
