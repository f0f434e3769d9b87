/*
 * Renders a SimpleLog as an HTML page of log lines about installing content for one product. The
 * log file name is read from log4j.properties once, at class load, unless a name is passed to the
 * constructor. writeTo writes the page header and scans yesterday's rolled file (name +
 * ".yyyy-MM-dd"). It then scans the current file and closes the page. Each scan copies
 * HTML-escaped lines from a product's start marker through its end marker, plus the LiveRefresh
 * lines in between.
 */
package com.ibm.kc.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Properties;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces(MediaType.TEXT_HTML)
public class SimpleLogWriter implements MessageBodyWriter<SimpleLogViewer.SimpleLog> {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleLogWriter.class);
    private static final String LOG_START = "Installing new content: ";
    private static final String LOG_END   = "BOOK_INFO: Install a book, key = ";
    private static final String LOG_SIG   = "LiveRefresh";
    /**
     * Stays null when log4j.properties has no "log4j.appender.logfile.File" entry.
     */
    private static final String LOG_FILENAME;
    private final String logFilename;
    
    static {
        LOG.debug("Starting simple log scanner service...");
        Properties props = StreamUtils.toProps("log4j.properties");
        LOG_FILENAME = props.getProperty("log4j.appender.logfile.File");
        if (LOG_FILENAME != null) {
            LOG.debug("Found log file: {}", LOG_FILENAME);
        } else {
            LOG.debug("No log file is found.");
        }
    }
    
    public SimpleLogWriter() {
        this.logFilename = LOG_FILENAME;
    }
    
    public SimpleLogWriter(String logFilename) {
        this.logFilename = logFilename;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // Only SimpleLog instances are handled by this writer.
        return SimpleLogViewer.SimpleLog.class.equals(type);
    }

    @Override
    public long getSize(SimpleLogViewer.SimpleLog simpleLog, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime that the size is not known in advance, because the body is
        // streamed while the files are read.
        return -1;
    }

    @Override
    public void writeTo(SimpleLogViewer.SimpleLog t, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException,
            WebApplicationException {
        Calendar c = Calendar.getInstance();
        // Subtracting a day of the year rolls the year and month correctly; a day in early January
        // yields the previous December 31. The month is incremented because Calendar months start
        // at zero.
        c.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = String.format("%d-%02d-%02d", c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), 
                c.get(Calendar.DATE));
        // The product name is escaped before it goes into the title, and every copied log line is
        // escaped too, so log text cannot inject markup.
        entityStream.write(Utf8Helper.toBytes(String.format("<!DOCTYPE html><title>%s</title><pre>",
                StringEscapeUtils.escapeHtml4(t.product))));
        // The rolled file is scanned first so its older lines appear before the current file's
        // lines.
        flush(logFilename + "." + yesterday, t.product, entityStream);
        flush(logFilename, t.product, entityStream);
        entityStream.write(Utf8Helper.toBytes("</pre>"));        
    }
    
    private void flush(String filename, String product, OutputStream entityStream) {
        LOG.info("Scanning {} for '{}'.", filename, product);
        // Both markers include the product, so a block starts only on an install line for this
        // product and ends only on its matching book-install line.
        final String logStart = LOG_START + product;
        final String logEnd = LOG_END + product;

        BufferedReader scanner = null;
        try {        
            boolean hit = false;
            scanner = new BufferedReader(new FileReader(filename));
            String next;
            while((next = scanner.readLine()) != null) {
                // Three-way scan. Outside a block, only a start line is copied and opens the
                // block. Inside, the end line is copied and closes the block, and LiveRefresh
                // lines are copied. A later start line for the same product is not copied while a
                // block is still open. A block with no end runs to end of file.
                if (!hit && next.contains(logStart)) {
                    hit = true;
                    entityStream.write(Utf8Helper.toBytes(StringEscapeUtils.escapeHtml4(next)));
                    entityStream.write('\n');
                } else if (hit && next.contains(logEnd)) {
                    hit = false;
                    entityStream.write(Utf8Helper.toBytes(StringEscapeUtils.escapeHtml4(next)));
                    entityStream.write('\n');
                } else if (hit && next.contains(LOG_SIG)){
                    entityStream.write(Utf8Helper.toBytes(StringEscapeUtils.escapeHtml4(next)));
                    entityStream.write('\n');
                }
            }            
        } catch (FileNotFoundException e) {
            // A missing file only logs a warning, so the page still renders with whatever the
            // other file gave.
            LOG.warn("Log file doesn't exist: {}", filename);
        } catch (IOException e) {
            LOG.error("IO error.", e);
        } finally {
            // closeQuietly accepts the null reader left when opening the file failed.
            IOUtils.closeQuietly(scanner);
        }
    }
}
