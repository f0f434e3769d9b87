package com.ibm.kc.sitemap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the Sitemap Splitter.
 */
public class SitemapSplitter {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOG = LoggerFactory
			.getLogger(SitemapSplitter.class.getName());

	/**
	 * The XSL transformation that will be used to split the sitemap file
	 * into multiple parts. This is the default XSL used.
	 */
	private static final String SITEMAP_SPLITTER_XSL = "com/ibm/kc/sitemap/SitemapSplitter.xsl"; //$NON-NLS-1$

	/**
	 * This method is used to cleanup obsolete files based on the specified
	 * file. Valid obsolete files will be folder/{filename}_part{n}.xml, where
	 * {filename} is the name of the original sitemap file and {n} is a consecutive
	 * number starting from one (1).
	 * 
	 * @param sitemapFile The Sitemap file.
	 */
	protected void cleanupObsoleteFiles(File sitemapFile) {
		// Define path
		String absolutePath = sitemapFile.getAbsolutePath();
		
		// Get the file name only
		String name = FilenameUtils.getName(absolutePath);
		// The name must contain ".xml", or lastIndexOf returns -1 and substring throws. For
		// "prod_en.xml.gz" the base is "prod_en" and the extension, without its dot, is "xml.gz".
		String baseName = name.substring(0, name.lastIndexOf(".xml")); //$NON-NLS-1$
		String extension = name.substring(name.lastIndexOf(".xml") + 1); //$NON-NLS-1$

		// Construct folder
		File folder = new File(FilenameUtils.getFullPath(absolutePath));

		// Split pattern
		final Pattern pattern = Pattern.compile(baseName + "_part" + "[0-9]+\\." + extension); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Delete files
		File[] files = folder.listFiles(new FileFilter() {

			@Override
			public boolean accept(File path) {
				// Only regular files whose whole name matches are listed, e.g.
				// "prod_en_part3.xml.gz". The original file itself never matches.
				if (path.isFile()) {
					String name = FilenameUtils.getName(path.getAbsolutePath());
					return pattern.matcher(name).matches();
				}
				return false;
			}

		});

		// Delete list of files
		if (files != null && files.length > 0) {
			// Delete files
			for (File file : files) {
				if (file.exists()) {
					FileUtils.deleteQuietly(file);
				}
			}
		}
	}

	/**
	 * Transforms the specified Sitemap file to the split file format based on
	 * the specified range of records.
	 * 
	 * @param file The Sitemap file.
	 * @param start The first record.
	 * @param end The last record.
	 * @return InputStream
	 */
	protected InputStream doSplit(final File file, int start, int end) {
		// Get the XSL to do the split
		String xsl = getXSL();
		// When getXSL() returns null, no transform runs and the caller receives a null stream.
		if (xsl == null) {
			return null;
		}

		try {
			// Instantiate factory
			TransformerFactory factory = TransformerFactory.newInstance();

			// Get and load XSL
			InputStream xslStream = Thread.currentThread()
					.getContextClassLoader().getResourceAsStream(xsl);

			// Process to the XSL
			if (xslStream != null) {
				// Customized transformer
				final Transformer transformer = factory
						.newTransformer(new StreamSource(xslStream));

				// Formatted XML
				transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$

				// Parameters
				transformer.setParameter("start", start); //$NON-NLS-1$
				// split() passes 1-based, inclusive record bounds.
				transformer.setParameter("end", end); //$NON-NLS-1$

				// Create the output
				final PipedOutputStream pipedOut = new PipedOutputStream();

				// Create input
				final PipedInputStream pipedIn = new PipedInputStream(pipedOut);

				// Run process in separate thread
				new Thread(new Runnable() {

					// The transform writes into the pipe on its own thread. Writing and reading a
					// piped stream pair on one thread blocks once the pipe buffer fills.
					@Override
					public void run() {
						InputStream in = null;
						try {
							// Set source
							if (file.getPath().toLowerCase().endsWith(".gz")) { //$NON-NLS-1$
								in = new BufferedInputStream(new GZIPInputStream(
										new FileInputStream(file), 8192));
							}
							else {
								in = new BufferedInputStream(new FileInputStream(
										file));
							}

							// Process
							transformer.transform(new StreamSource(in), new StreamResult(
									pipedOut));
						}
						catch (Exception e) {
							LOG.error("Error transforming file: {}", file.getAbsolutePath(), e); //$NON-NLS-1$
						}
						finally {
							// Close streams
							IOUtils.closeQuietly(in);
							// The write end is closed even on failure, which marks end of stream
							// for the reader. A failed transform then yields a short or empty part
							// rather than a reader that waits forever.
							IOUtils.closeQuietly(pipedOut);
						}
					}

				}).start();

				// Return stream
				return pipedIn;
			}
			else {
				LOG.error("XSL not found: " + xsl); //$NON-NLS-1$
			}
		}
		catch (Exception e) {
			LOG.error("Error transforming file: {}", file.getAbsolutePath(), e); //$NON-NLS-1$
		}

		// Null is returned when the stylesheet is missing or the pipe cannot be set up. No thread
		// is started in either case.
		return null;
	}

	/**
	 * Returns the split file name based on the specified file and the
	 * part number requested.
	 * 
	 * @param sitemapFile The Sitemap file.
	 * @param part The part number requested.
	 * @return File
	 */
	protected File getSplitFilename(File sitemapFile, int part) {
		// Define path
		String absolutePath = sitemapFile.getAbsolutePath();

		// Get directory and file name
		String fullPath = FilenameUtils.getFullPath(absolutePath);
		String name = FilenameUtils.getName(absolutePath);

		// Split name
		String baseName = name.substring(0, name.lastIndexOf(".xml")); //$NON-NLS-1$
		// Here the extension keeps its dot. "prod_en.xml.gz" with part 2 gives
		// "prod_en_part2.xml.gz" in the same folder.
		String extension = name.substring(name.lastIndexOf(".xml")); //$NON-NLS-1$

		// New file
		String newFilePath = FilenameUtils.concat(fullPath, baseName + "_part"
				+ part + extension);

		// Return file part name
		return new File(newFilePath);
	}

	/**
	 * Gets the XSL transformation document.
	 * 
	 * @return String
	 */
	protected String getXSL() {
		return SITEMAP_SPLITTER_XSL;
	}

	/**
	 * This method is used to split the Sitemap file into multiple parts based
	 * on the maximum number of records within each file.
	 * 
	 * @param sitemapFile The Sitemap file.
	 * @param totalURLs The number of URLs in the provided file.
	 * @param maxURLs The maximum number of URLs allowed.
	 * @return File[]
	 */
	public File[] split(File sitemapFile, int totalURLs, int maxURLs) {
		// Process only if file exists
		if (sitemapFile != null && sitemapFile.exists()) {
			// Do we need to split the Sitemap file?
			if (totalURLs <= maxURLs) {
				// No! return
				return new File[0];
			}
			else if (totalURLs > 0 && totalURLs > maxURLs) {
				// Yes! remove any previous split part, if present
				cleanupObsoleteFiles(sitemapFile);

				// Start splitting file
				int splitSize = maxURLs;
				// Example: 120 URLs with maxURLs 50 give parts 1-50, 51-100 and 101-120. Each pass
				// consumes min(maxURLs, remaining), so maxURLs is expected to be positive. At or
				// below the limit no part is written and an empty array is returned.
				int remainingUrls = totalURLs;
				int start = 0;
				int end = 0;
				int index = 0;
				List<File> splitFiles = new ArrayList<File>();

				// Chop the Sitemap file based on maximum files configured
				while (remainingUrls > 0) {
					// Update part
					index++;

					// Update limits
					start = end + 1;
					end = remainingUrls > splitSize ? end + splitSize : end
							+ remainingUrls;
					int size = end - start + 1;

					// Decrease remaining URLs
					remainingUrls -= size;

					// Split file
					InputStream splitStream = doSplit(sitemapFile, start, end);

					// Get new file name
					File splitFile = getSplitFilename(sitemapFile, index);

					// Create output file
					OutputStream outputStream = null;

					try {
						// Create output
						if (sitemapFile.getPath().toLowerCase().endsWith(".gz")) { //$NON-NLS-1$
							// A part is gzipped exactly when the source name ends in ".gz", the
							// same test doSplit uses to read the source.
							outputStream = new GZIPOutputStream(
									new FileOutputStream(splitFile));
						}
						else {
							outputStream = new FileOutputStream(splitFile);
						}

						// Copy input to output
						IOUtils.copy(splitStream, outputStream);

						// Add part to list
						splitFiles.add(splitFile);
					}
					catch (IOException e) {
						// A part that fails to write is logged and left out of the result. Later
						// parts keep their loop index, so part numbers can have gaps.
						LOG.error("Error occurs while trying to write to file: {}", splitFile.getAbsolutePath(), e); //$NON-NLS-1$
					}
					finally {
						// Close streams
						IOUtils.closeQuietly(splitStream);
						IOUtils.closeQuietly(outputStream);
					}
				}
				
				// Is there a valid file to copy?
				if (splitFiles.size() > 1) {
					// Get the first file, and cleanup files
					File firstSplitFile = splitFiles.get(0);
					
					// Remove original file
					FileUtils.deleteQuietly(sitemapFile);
					
					// Move file
					try {
						// With two or more written parts, part 1 takes over the original name. The
						// original is deleted first because moveFile refuses an existing target.
						// With only one written part, nothing is moved.
						FileUtils.moveFile(firstSplitFile, sitemapFile);
					} catch (IOException e) {
						LOG.error("Error moving file from {} to {}", firstSplitFile.getAbsolutePath(), sitemapFile.getAbsolutePath()); //$NON-NLS-1$
					}
					
					// Update list of files
					splitFiles.remove(0);
					// The result lists the original path first, followed by the remaining parts
					// under their _part names.
					splitFiles.add(0, sitemapFile);
				}

				// Return list of split files
				return splitFiles.toArray(new File[splitFiles.size()]);
			}
		}

		// Default return
		return new File[0];
	}

}
