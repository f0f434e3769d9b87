/*
 * Parses an XML byte stream with SAX and sends its events to a caller-supplied ContentHandler,
 * optionally with an EntityResolver. Parsers come from one shared factory that is namespace-aware
 * and non-validating. A new parser is built for each call, and the input stream is closed when
 * parsing ends.
 */
package com.ibm.kc.utils;

import com.ibm.common.core.Preconditions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAX helper utility methods
 */
final class SAXHelper {

	/**
	 * A new SAXParser is created from this factory on each walk call, so no reader state carries
	 * over between calls.
	 */
	private static SAXParserFactory factory = SAXParserFactory.newInstance();
	static {
		factory.setNamespaceAware(true);
		factory.setValidating(false);
	}

	public static void walk(InputStream istream, EntityResolver resolver, ContentHandler handler) throws SAXException, IOException {
		Preconditions.checkNotNull(istream);
		try {
			SAXParser sParser = factory.newSAXParser();
			XMLReader parser = sParser.getXMLReader();
			parser.setContentHandler(handler);
			// The handler also receives warnings and errors only when it implements ErrorHandler.
			// Otherwise the reader's default error handling applies.
			if (handler instanceof ErrorHandler) {
				parser.setErrorHandler((ErrorHandler) handler);
			}
			if (null != resolver) {
				parser.setEntityResolver(resolver);
			}

			InputSource source = new InputSource(new BufferedInputStream(istream));
			// The encoding is set explicitly, so the bytes are read as UTF-8. The system id gives
			// relative entity references a base to resolve against.
			source.setEncoding("UTF-8");
			source.setSystemId("file:/");
			parser.parse(source);

		} catch (ParserConfigurationException pce) {
			throw new IllegalStateException(String.format("Could not get a parser: %s", pce.toString()), pce);

		} finally {
			// The stream is closed on every exit, including a parse failure. A failure to close is
			// only printed, so the parse outcome still reaches the caller.
			try {
				istream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
