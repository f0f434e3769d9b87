package com.ibm.kc.publish;

import com.ibm.common.core.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is to resolve the entity locations of DTDs.
 */
public enum DTDEntityResolver implements EntityResolver, XMLResolver {
	/**
	 * Single shared instance, so the entity cache and the failure set are shared by every parser
	 * that uses this resolver.
	 */
	INSTANCE;

	/**
	 * Keyed by public ID only, so two system IDs with the same public ID share one cached entry.
	 */
	private final Map<String, byte[]> entityCache = new Hashtable<String, byte[]>();

	/**
	 * Keys are public ID followed by system ID; entries are never removed, so a failed lookup
	 * keeps failing for the life of the class.
	 */
	private final Set<String> failures = Collections.synchronizedSet(new HashSet<String>());

	private final Pattern XSD_URN = Pattern.compile("urn:oasis:names:tc:dita:xsd:([^.]+.xsd)(|:.*+)");

	private final String base;

	DTDEntityResolver() {
		try {
			// Working directory with forward slashes; preprocess strips the leading characters a
			// path shares with it.
			base = FilenameUtils.normalize(new File(".").getCanonicalPath()).replace('\\', '/');
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicID, String systemID) throws SAXException, IOException {
		// Backslashes, raw or escaped as %5C, are replaced with slashes before
		// resolving again.
		if (systemID.contains("%5C") || systemID.indexOf('\\') >= 0)
			return resolveEntity(publicID, systemID.replace('\\', '/').replaceAll("%5C", "/"));

		// With no public ID, the preprocessed system ID is used as the public ID and therefore as
		// the cache key.
		if (publicID == null || publicID.length() == 0)
			return resolveEntity(preprocess(systemID), systemID);

		Preconditions.checkNotNull(publicID);
		Preconditions.checkArgument(publicID.length() > 0);
		// already failed on this key(PublicID+SystemID)
		// re-throw the same exception to speed up the process
		if (failures.contains(publicID + systemID)) {
			throw new FileNotFoundException(publicID);
		}
		if (!entityCache.containsKey(publicID)) {
			try {
				String id = preprocess(systemID);
				InputStream in = DITAResources.findResource(id);
				try {
					byte[] buf = IOUtils.toByteArray(in);
					// cached by publicID
					entityCache.put(publicID, buf);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// fall back to the file name part of the system ID
				String entityName = FilenameUtils.getName(systemID);
				try {
					InputStream in = DITAResources.findResource(entityName);
					try {
						byte[] buf = IOUtils.toByteArray(in);
						entityCache.put(publicID, buf);
					} finally {
						in.close();
					}
				} catch (IOException e2) {
					failures.add(publicID + systemID);
					throw e2;
				}
			} catch (IOException e) {
				failures.add(publicID + systemID);
				throw e;
			}
		}

		InputSource result = new InputSource();
		// Each call gets a fresh stream over the cached bytes, so one parser reading it does not
		// use it up for the next.
		result.setByteStream(new ByteArrayInputStream(entityCache.get(publicID)));
		result.setPublicId(publicID);
		result.setSystemId(systemID);
		return result;
	}

	/**
	 * Turns a system ID into a catalog lookup path: XSD URNs become their file name, anything up
	 * to the last colon of a non-URL path is dropped, and the common prefix with the working
	 * directory is removed.
	 * 
	 * @param path
	 * @return
	 */
	String preprocess(String path) {
		// replace URN with XSD file name
		Matcher match = XSD_URN.matcher(path);
		// e.g. "urn:oasis:names:tc:dita:xsd:topic.xsd:1.2" gives "topic.xsd".
		if (match.matches())
			return match.group(1);
		
		// e.g. "C:/dtd/topic.dtd" gives "/dtd/topic.dtd"; URLs keep their colons.
		if (!path.contains("://")) {
			// drop a drive letter or other prefix up to the last colon
			int pos = path.lastIndexOf(':');
			if (pos >= 0)
				return preprocess(path.substring(pos + 1));
		}
		String target = FilenameUtils.normalize(path);
		// normalize returns null when ".." climbs above the root; then everything up to the last
		// "../" is dropped, e.g. "../../dtd/a.dtd" gives "dtd/a.dtd".
		if (target == null)
			return removeDoubleDots(path);

		target = target.replace('\\', '/');
		if (target.startsWith("file:/"))
			target = target.substring(6);

		// Prefix is compared character by character, not by path segment: base "/home/u/work" and
		// "/home/u/work/dtd/a.dtd" give "/dtd/a.dtd".
		int pos = head(target, base);
		return target.substring(pos);
	}

	/**
	 * Length of the common prefix, e.g. "abcx" and "abd" give 2.
	 */
	private int head(String first, String second) {
		int len = Math.min(first.length(), second.length());
		for (int i = 0; i < len; i++) {
			if (first.charAt(i) != second.charAt(i))
				return i;
		}
		return len;
	}

	private String removeDoubleDots(String path) {
		String target = path;
		int pos = target.indexOf("../");
		while (pos >= 0) {
			target = target.substring(pos + 3);
			pos = target.indexOf("../");
		}
		return target;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.stream.XMLResolver#resolveEntity(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
			throws XMLStreamException {
		try {
			return resolveEntity(publicID, systemID).getByteStream();
		} catch (SAXException e) {
			throw new XMLStreamException(e);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

}
