/*
 * Loads a topic identified as "product/path" or "product:path" from a Repository for a locale, and
 * turns it into an object holding id, title, description, timestamps and an attribute map. load
 * resolves the source, retrying without any "#" fragment, then picks loadAsHTML or loadAsDITA by
 * extension. Both loaders return an anonymous subclass whose open() supplies the content, since
 * the base open() throws. DITA parsing streams through one shared static XMLInputFactory, skipping
 * body and related-links subtrees and feeding every other event to a JSON collector that DITATopic
 * reads metadata from.
 */
package com.ibm.kc.topic;

import com.google.gson.JsonObject;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Constants;
import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.ServiceLoader;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.Utf8Helper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A representation of a knowledge center topic.
 */
public class Topic {
	
	private final static Logger LOG = LoggerFactory.getLogger(Topic.class);
	
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final XMLInputFactory inFactory = XMLInputFactory.newInstance();

	static{
		// Runs once per class load, so every DITA parse uses whichever XMLResolver the service
		// loader yields first; with none found, the factory keeps its default and only an error is
		// logged.
		Iterator<XMLResolver> resolvers = ServiceLoader.load(XMLResolver.class).iterator();
		
		if (resolvers.hasNext()) {
			inFactory.setXMLResolver(resolvers.next());
		}else{
			LOG.error("No valid XMLResolver is found.");
		}
		
	}
	
	final String id;
	final String title;
	final String description;
	private final long lastModified;
	final long published;
	private final Map<String, String> attributes = new HashMap<String, String>();

	private Topic(String id, String title, String description, long lastModified, long published) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.lastModified = lastModified;
		this.published = published;
	}
	
	public static Topic load(String id, Locale locale, Repository repo){
		if (id != null) {
			// The limit of 2 splits only at the first '/' or ':', so "prod:a/b.dita" gives
			// ["prod", "a/b.dita"]; an id with neither separator gives one part and load returns
			// null.
			String[] parts = id.split("[/:]", 2);
			if (parts.length == 2) {
				Sources.Source source = repo.getResource(parts[0], parts[1], locale);
				// For a missing "prod/t.html#sec", the lookup is retried as "t.html" and the id is
				// cut to "prod/t.html" so that the extension test below matches.
				if (!source.exists() && StringUtils.contains(parts[1], "#")) {
					source = repo.getResource(parts[0], StringUtils.substringBefore(parts[1], "#"), locale);
					id = StringUtils.substringBeforeLast(id, "#");
				}
				if (source.exists()) {
					try {
						// Extensions other than .dita, .html and .htm fall through to return null,
						// as does an IOException after it is logged.
						if (id.endsWith(".dita")) {
							return loadAsDITA(source);
						}
						else if (id.endsWith(".html") || id.endsWith(".htm")) {
							return loadAsHTML(source, repo);
						}
					}
					catch (IOException e) {
						LOG.error("IO error.", e);
					}
				}
			}
		}
		return null;
	}

	private static Topic loadAsHTML(final Sources.Source source, final Repository repo) throws IOException {
		// The id is rebuilt from the source key, so a ':' separator becomes '/'.
		String[] parts = source.getKey().split("[/:]", 2);
		String id = parts[0] + '/' + parts[1];
		final InputStream in = source.openInputStream();
		final List<String> excludedClasses = Strings.split(repo.get("kc:html.search.index.excluded.classes"), ',');
		try{
			// The HTML is parsed here while the stream is open; open() later serves the parsed
			// body from memory, which is why the stream can be closed in finally.
			final HTMLTopic topic = new HTMLTopic(in, excludedClasses);				
			Topic ans = new Topic(id, topic.getTitle(), topic.getDescription(), source.getLastModified(), topic.getPublishDate()) {
				public InputStream open() {
					return Utf8Helper.toStream(topic.body());
				}
			};
			for (String att : Constants.DEFAULT_ATTRS) {
				String value = topic.getAttribute(att);
				if (Strings.length(value) > 0) {
					ans.add(att, value);
				}
			}
			// Stored with put rather than add, so the "keywords" key exists even when the value is
			// null, and has("keywords") is then true.
			String keywords = topic.getAttribute("keywords");
			ans.attributes.put("keywords", keywords);
			return ans;
		}catch(StackOverflowError e){
			LOG.error("Invalid HTML: {}", id);
		}finally {
			IOUtils.closeQuietly(in);
		}
		
		return null;
	}

	private static Topic loadAsDITA(final Sources.Source source) throws IOException {
		String[] parts = source.getKey().split("[/:]", 2);
		String id = parts[0] + '/' + parts[1];
		JsonObject meta = new JsonObject();
		JSONStAXWorker jsonHandler = new JSONStAXWorker(meta);
		// Counts open elements inside a skipped subtree, with 0 meaning outside one: entering body
		// sets 1, a child p makes 2, its end tag gives 1, and body's end tag gives 0.
		int filterDepth = 0;
		try {
			InputStream in = new BufferedInputStream(source.openInputStream());
			try {
				// The reader starts on START_DOCUMENT, so the loop handles the current event
				// before advancing, and the hasNext check stops it from calling next() past the
				// end.
				XMLStreamReader reader = inFactory.createXMLStreamReader(in, DEFAULT_ENCODING);
				try {
					do {
						int eventType = reader.getEventType();
						if (XMLStreamConstants.START_ELEMENT == eventType) {
							String classType = reader.getAttributeValue(null, "class");
							if (filterDepth > 0) {
								filterDepth ++;
							}
							else if (classType != null && (classType.contains(" topic/body ") || classType.contains(" topic/related-links "))) {
								filterDepth = 1;
							}
							else {
								// Start tags, text and end tags outside skipped subtrees all go to
								// the same worker, which builds meta incrementally.
								jsonHandler.execute(reader);
							}
						}
						else if (XMLStreamConstants.CHARACTERS == eventType) {
							if (filterDepth == 0) {
								jsonHandler.execute(reader);
							}
						}
						else if (XMLStreamConstants.END_ELEMENT == eventType) {
							if (filterDepth > 0) {
								filterDepth --;
							}
							else {
								jsonHandler.execute(reader);
							}
						}
						if (!reader.hasNext()) {
							break;
						}
						reader.next();
					} while (true);
				}
				finally {
					reader.close();
				}	
			}
			finally {
				IOUtils.closeQuietly(in);
			}
		}
		catch (XMLStreamException e) {
			// A parse error is only logged at debug level; the topic is still built from whatever
			// meta was collected before the failure.
			LOG.debug("Filter scheme parse error for " + source.getKey(), e);
		}
		
		DITATopic topic = new DITATopic(source.getKey(), meta);
		Topic ans = new Topic(id, topic.getTitle(), topic.getDescription(), source.getLastModified(), topic.getPublishDate()) {
			// Each call reopens the raw source, so callers own and must close every stream
			// returned.
			public InputStream open() throws IOException {
				return source.openInputStream();
			}
		};
		for (String att : Constants.DEFAULT_ATTRS) {
			String value = topic.getAttribute(att);
			if (Strings.length(value) > 0) {
				ans.add(att, value);
			}
		}
		return ans;
	}

	public boolean has(String key) {
		return attributes.containsKey(key);
	}

	public String get(String key) {
		return attributes.get(key);
	}

	public void add(String key, String value) {
		// A null key or value is ignored silently rather than stored.
		if (key != null && value != null) {
			attributes.put(key, value);
		}
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Only the subclasses created by the loaders supply content; a plain Topic cannot be opened.
	 */
	public InputStream open() throws IOException {
		throw new UnsupportedOperationException();
	}

	public String getID() {
		return id;
	}

	public long lastModified() {
		return lastModified;
	}
	
	public long published() {
		return published;
	}
}
