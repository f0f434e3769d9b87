/*
 * Stand-in for IBM's DITA-to-XHTML tool (com.ibm.ditatools ddita2xhtml), which no registry serves.
 * Written from its one caller, com.ibm.kc.content.DditaPreBuilder: it turns every DITA topic of a
 * zip into HTML with the DITA stylesheet of the DITA resource jar
 * (plugins/AuthoringTools/xsl/kcdit2htm.xsl) and writes the pages into another zip.
 */
package com.ibm.ditatools.apps.transformer.ddita2xhtml;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Application {

	private static final String XSLT = "plugins/AuthoringTools/xsl/kcdit2htm.xsl";

	/**
	 * @param args the options of the command line; none are needed here
	 */
	public Application(String[] args) {
	}

	/**
	 * Writes, for every <code>.dita</code> entry of the input zip, its HTML into the output zip
	 * under the same name ending in <code>.html</code>.
	 *
	 * @param cssFile the stylesheet the pages link, or <code>null</code>
	 * @param cssPath where the pages find their stylesheets
	 */
	public void ProcessZIPFile(String inZip, String outZip, String cssFile, String cssPath) {
		try (ZipFile in = new ZipFile(inZip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outZip))) {
			URL xslt = Thread.currentThread().getContextClassLoader().getResource(XSLT);
			if (xslt == null) {
				throw new IllegalStateException("Missing DITA stylesheet " + XSLT);
			}
			Templates templates = TransformerFactory.newInstance().newTemplates(new StreamSource(xslt.toExternalForm()));
			SAXParserFactory parsers = SAXParserFactory.newInstance();
			parsers.setNamespaceAware(true);
			Enumeration<? extends ZipEntry> entries = in.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory() || !entry.getName().endsWith(".dita")) {
					continue;
				}
				XMLReader reader = parsers.newSAXParser().getXMLReader();
				// the topic's DOCTYPE names DTDs that are not needed to turn it into HTML
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Transformer transformer = templates.newTransformer();
				if (cssFile != null) {
					transformer.setParameter("CSS", cssFile);
				}
				if (cssPath != null) {
					transformer.setParameter("CSSPATH", cssPath);
				}
				out.putNextEntry(new ZipEntry(entry.getName().substring(0, entry.getName().length() - 5) + ".html"));
				try (InputStream topic = in.getInputStream(entry)) {
					transformer.transform(new SAXSource(reader, new InputSource(topic)), new StreamResult(out));
				}
				out.closeEntry();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed to transform " + inZip, e);
		}
	}
}
