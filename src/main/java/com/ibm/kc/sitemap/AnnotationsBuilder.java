/*
 * Writes a search engine annotations XML document: an Annotations root with one Annotation per
 * distinct site pattern. writeAnnotations gathers product keys from the repository or from
 * GSSURLMapping, maps each key to a site prefix, widens infocenter prefixes in normalize and
 * groups keys that share a pattern. build writes the whole document into a memory buffer,
 * re-serializes it with indentation through the transformer set up in initialize, and copies the
 * bytes to the caller's stream. The label comes from the search engine id; without one, no
 * Annotation elements are written.
 */
package com.ibm.kc.sitemap;

import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the search engine annotations XML, labelling site patterns with a custom search engine id.
 */
public class AnnotationsBuilder implements AnnotationsConstants {
	private static final XMLOutputFactory factory = XMLOutputFactory.newInstance();
	private static final Logger LOG = LoggerFactory.getLogger(AnnotationsBuilder.class);
	private static final String INFOCENTER_PATTERN = ".ibm.com/infocenter/";
	private static final String CHAR_ASTERISK = "*";
	private static final String KC = "kc";

	private String cseId = null;
	/**
	 * Filled in by initialize from LABEL_PATTERN, e.g. id abc gives _cse_abc; stays null when the
	 * id is blank.
	 */
	private String cseLabel = null;
	/**
	 * Only consulted when a repository is set; true takes all mapped product keys instead of the
	 * repository's sources.
	 */
	private boolean includeAll = false;
	private Repository repo = null;

	/** XML transformer used for formatting XML */
	private Transformer transformer = null;

	public AnnotationsBuilder(String cseId, Repository repo) {
		this.cseId = cseId;
		this.repo = repo;
		initialize();
	}

	public AnnotationsBuilder(String cseId, boolean includeAll, Repository repo) {
		this.cseId = cseId;
		this.includeAll = includeAll;
		this.repo = repo;
		initialize();
	}

	public void build(final OutputStream outputStream) throws XMLStreamException {
		XMLStreamWriter writer = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Written to a buffer first so that the complete document can be passed through the
			// formatting transformer.
			writer = factory.createXMLStreamWriter(bos, "UTF-8");
			writer.writeStartDocument();
			writer.writeStartElement(ELEMENT_ANNOTATIONS);
			writeAnnotations(writer);
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			writer.close();

			byte[] bytes = format(new ByteArrayInputStream(bos.toByteArray()));
			try {
				outputStream.write(bytes);
				outputStream.flush();
			} catch (IOException e) {
				IOUtils.closeQuietly(outputStream);
			}
		} catch (XMLStreamException e) {
			// On failure the writer is flushed and closed, and the original exception is rethrown.
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (XMLStreamException ignored) {
					LOG.error(e.getLocalizedMessage(), e);
				}
			}
			throw e;
		}
	}

	/**
	 * Runs an identity transform with indenting on; returns null when no transformer was created
	 * or the transform fails.
	 */
	private byte[] format(InputStream inputStream) {
		if (transformer != null) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				transformer.transform(new StreamSource(inputStream), new StreamResult(
						outputStream));
				return outputStream.toByteArray();
			} catch (TransformerException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
		return null;
	}

	private void initialize() {
		if (!Strings.isBlank(this.cseId))
			this.cseLabel = MessageFormat.format(LABEL_PATTERN, this.cseId);
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			this.transformer = factory.newTransformer();
			transformer.setOutputProperty("indent", "yes");
		} catch (TransformerConfigurationException e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
	}

	private String normalize(String sitePattern) {
		if (Strings.isNotBlank(sitePattern)) {
			int icIndex = sitePattern.indexOf(INFOCENTER_PATTERN);
			if (icIndex != -1) {
				sitePattern = CHAR_ASTERISK + sitePattern.substring(icIndex);
			}
		}
		return sitePattern;
	}

	private void writeAnnotation(XMLStreamWriter writer, String sitePattern, List<String> commonKeys)
			throws XMLStreamException {
		// Without a pattern or a label, nothing is written for this site.
		if (sitePattern == null || cseLabel == null)
			return;
		writer.writeStartElement(ELEMENT_ANNOTATION);
		writer.writeAttribute(ATTRIBUTE_ABOUT, sitePattern);

		writer.writeStartElement(ELEMENT_LABEL);
		writer.writeAttribute(ATTRIBUTE_NAME, cseLabel);
		writer.writeEndElement();

		writer.writeStartElement(ELEMENT_COMMENT);
		// Keys are joined by single spaces, e.g. [db2, ims] gives "db2 ims".
		for (Iterator<String> iter = commonKeys.iterator(); iter.hasNext();) {
			String key = iter.next();
			writer.writeCharacters(key);
			if (iter.hasNext())
				writer.writeCharacters(" ");
		}
		writer.writeEndElement();

		writer.writeEndElement();
	}

	private void writeAnnotations(final XMLStreamWriter writer) throws XMLStreamException {
		Collection<String> keys = null;
		if (repo != null) {
			if (includeAll)
				keys = GSSURLMapping.getAllProductKeys();
			else
				keys = repo.sources(true);
		} else
			keys = GSSURLMapping.getAllProductKeys();

		// Keeps patterns in the order first seen, so the output order follows the key order.
		Map<String, List<String>> siteToKeysMap = new LinkedHashMap<String, List<String>>();
		for (String key : keys) {
			// The kc key gets no annotation.
			if (KC.equals(key)) {
				continue;
			}
			String sitePattern = GSSURLMapping.mapToIcPrefix(key);
			if (sitePattern != null) {
				sitePattern = normalize(sitePattern);
				List<String> commonKeys = new ArrayList<String>();
				if (!siteToKeysMap.containsKey(sitePattern)) {
					commonKeys = new ArrayList<String>();
				} else {
					commonKeys = siteToKeysMap.get(sitePattern);
				}
				// A repeated key is recorded once per pattern; keys whose prefixes normalize to
				// the same pattern share one Annotation.
				if (!commonKeys.contains(key))
					commonKeys.add(key);
				siteToKeysMap.put(sitePattern, commonKeys);
			} else {
				LOG.warn("URL Mapping not found for {}. Skip generating annotation.", key);
			}
		}

		for (String sitePattern : siteToKeysMap.keySet()) {
			List<String> commonKeys = siteToKeysMap.get(sitePattern);
			writeAnnotation(writer, sitePattern, commonKeys);
		}
	}

}
