/*
 * Parses a DITA map from a source into a Toc tree with StAX, registers anchor targets on the
 * repository and saves publish dates into a per-source metadata map on disk. A filtering reader
 * hides relationship tables and toc="no" elements together with their subtrees, which keeps the
 * stacks of open tags, class attributes, Toc nodes and child positions paired start to end. A
 * node's id is built from the source name, the fragment path and the node's position path, for
 * example 'book/main.ditamap/0-1'. Topic groups add no node of their own; they only pass
 * attributes down to the refs they contain.
 */
package com.ibm.kc.toc;

import com.ibm.common.collect.Maps;
import com.ibm.common.core.Predicate;
import com.ibm.common.core.Strings;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.content.Constants;
import com.ibm.kc.content.Repository;
import com.ibm.kc.topic.Topic;
import com.ibm.kc.utils.DiskCache;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.ServiceLoader;
import com.ibm.kc.utils.Sources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Type("ditamap")
public final class DITATocBuilder implements TocParser {
	private static final Logger LOG = LoggerFactory.getLogger(DITATocBuilder.class);
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final DiskCache<Object> CACHE = new DiskCache<Object>();

	/**
	 * Shared by all parses, and replaced when parsing throws ArrayIndexOutOfBoundsException.
	 */
	private static XMLInputFactory inFactory = getXMLInputFactory();

	/**
	 * Maps a target name to the DITA class token used by match; elements with a class attribute
	 * are recognised by this token, others by their tag name.
	 */
	private static final Map<String, String> CLASS_PAIRS = Maps.create("created", "- topic/created", "revised",
			"- topic/revised", "map", "- map/map", "topicref", "map/topicref", "topichead", "mapgroup-d/topichead",
			"topicgroup", "mapgroup-d/topicgroup", "navref", "map/navref", "anchorref", "mapgroup-d/anchorref",
			"anchor", "- map/anchor", "subjectref", "classify-d/", "reltable", "map/reltable");

	@Override
	public Toc parse(Repository repo, Sources.Source t) {
		return parse(repo, t, true);
	}

	private Toc parse(Repository repo, Sources.Source t, boolean retryOnError) {
		LOG.debug("Parsing DITA map: {}", t.getKey());
		String[] parts = t.getKey().split("[/:]", 2);
		if (parts.length < 2)
			return null;
		String sourceName = parts[0];
		String fragmentName = parts[1];
		// current holds the open Toc nodes and order holds each open node's index in its parent,
		// so order is the position path used for ids.
		final Stack<Toc> current = new Stack<Toc>();
		final Stack<Integer> order = new Stack<Integer>();

		final Stack<String> clazzStack = new Stack<String>();
		final Stack<String> tagStack = new Stack<String>();

		// Called while order is empty, so the root id is just 'sourceName/fragmentName'.
		String rootId = obtainTocId(sourceName, fragmentName, order);

		// Hrefs are resolved against the map's folder, or against the archive for a map inside a
		// zip: fragment 'maps/main.ditamap' gives prefix 'book/maps/', and fragment
		// 'a.zip!m.ditamap' gives 'book/a.zip!'.
		int pos = fragmentName.indexOf('!') > 0 ? fragmentName.indexOf('!') : fragmentName.lastIndexOf('/');
		String prefix = sourceName + '/';
		if (pos >= 0)
			prefix += fragmentName.substring(0, pos + 1);

		Locale locale = Locales.guess(t.getKey());
		prefix = Locales.deLocaled(prefix);

		Toc root = null;
		try {
			InputStream in = t.openInputStream();
			try {
				XMLStreamReader reader = inFactory.createXMLStreamReader(in, DEFAULT_ENCODING);
				// Hidden elements never reach the loop below, end tags included, so they push
				// nothing on any stack.
				reader = inFactory.createFilteredReader(reader, ElementFilter.create(new Predicate<XMLStreamReader>() {
					@Override
					public boolean fit(XMLStreamReader reader) {
						String tag = reader.getLocalName();

						String clazz = reader.getAttributeValue(null, "class");
						if (clazz != null)
							clazz = clazz.trim();

						String toc = reader.getAttributeValue(null, "toc");
						if (toc != null)
							toc = toc.trim();

						// skip the relationship table and invisible
						// topicrefs
						return match(clazz, tag, "reltable")
								|| ("no".equals(toc) && !match(clazz, tag, "subjectref"));
					}
				}));

				HashMap<String, String> metaMap = null;
				Toc mapToc = null;
				Stack<Toc> topicGroupStack = new Stack<Toc>();
				try {
					while (reader.hasNext()) {
						if (XMLStreamReader.START_ELEMENT == reader.getEventType()) { // Start
							String tag = tagStack.push(reader.getLocalName());
							String clazz = reader.getAttributeValue(null, "class");
							if (clazz != null)
								clazz = clazz.trim();
							clazzStack.push(clazz);
							String href = reader.getAttributeValue(null, "href");
							LOG.trace("Entering {} {}", tag, href);

							// Only relative hrefs are resolved; external URLs and '#' references
							// are kept as written.
							if (Strings.isNotBlank(href) && !href.contains("://") && href.charAt(0) != '#')
								href = FilenameUtils.normalize(prefix + href, true);

							String title = reader.getAttributeValue(null, "navtitle");
							// Without a navtitle, the referenced topic's title is loaded, and the
							// title stays null if no topic loads.
							if (title == null && href != null) {
								Topic topic = Topic.load(href, locale, repo);
								if (topic != null)
									title = topic.getTitle();
							}
							if (match(clazz, tag, "map")) {
								String mapTitle = reader.getAttributeValue(null, "title");
								Toc toc = Toc.create(null, rootId, mapTitle, new ArrayList<Toc>());
								collectAttributes(reader, toc);
								current.push(toc);
								mapToc = toc;

								// A map-level anchorref is resolved relative to the map's folder,
								// so 'book/maps/main.ditamap/../x.ditamap#a' normalises to
								// 'book/maps/x.ditamap#a'.
								String anchorref = reader.getAttributeValue(null, "anchorref");
								if (anchorref != null) {
									anchorref = FilenameUtils.normalize(sourceName + '/' + fragmentName + "/../" + anchorref, true);
									LOG.info("Found anchor map: {} -> {}", rootId, anchorref);
									repo.addAnchorTarget(rootId, anchorref);
								}
							} else if (match(clazz, tag, "topicgroup")) {
								// A group node is never added to the tree; refs inside it attach
								// to the enclosing Toc node, and the group only supplies inherited
								// attributes.
								Toc toc = Toc.create(null, null, null);
								collectAttributes(reader, toc);
								mergeParentIfNotExist(toc, isMapChild(tagStack), mapToc, topicGroupStack.isEmpty() ? null
										: topicGroupStack.peek());
								topicGroupStack.push(toc);
							} else if (isTopicref(clazz, tag)) {
								// The new node's index is the parent's current child count, so a
								// third child gets 2.
								order.push(current.peek().getItems().size());
								String id = obtainTocId(sourceName, fragmentName, order);
								Toc toc = Toc.create(href, id, title, new ArrayList<Toc>());
								toc.helpId = reader.getAttributeValue(null, "id");
								collectAttributes(reader, toc);
								current.peek().getItems().add(toc);
								current.push(toc);
								mergeParentIfNotExist(toc, isMapChild(tagStack), mapToc, topicGroupStack.isEmpty() ? null
										: topicGroupStack.peek());

								// The target is 'sourceName/fragmentName/' followed by the href
								// with its '#' included.
								if (match(clazz, tag, "anchorref") && href.length() > 0 && href.charAt(0) == '#') {
									repo.addAnchorTarget(id, obtainAnchorId(sourceName, fragmentName, href));
								}
							} else if (match(clazz, tag, "navref")) {
								order.push(current.peek().getItems().size());
								// The mapref, resolved against prefix, becomes the navref node's
								// id.
								String mapref = FilenameUtils.normalize(
										prefix + reader.getAttributeValue(null, "mapref"), true);
								Toc toc = Toc.create(null, mapref, null, new ArrayList<Toc>());
								collectAttributes(reader, toc);
								current.peek().getItems().add(toc);
								current.push(toc);
							} else if (match(clazz, tag, "anchor")) {
								order.push(current.peek().getItems().size());
								// Anchor ids put '#' right after the fragment, for example
								// 'book/main.ditamap#a'.
								String anchorId = sourceName + '/' + fragmentName + '#'
										+ reader.getAttributeValue(null, "id");
								Toc toc = Toc.create(null, anchorId, null, new ArrayList<Toc>());
								collectAttributes(reader, toc);
								current.peek().getItems().add(toc);
								current.push(toc);
							} else {
								// Any other element only contributes dates. A 'date' attribute
								// gives a createddatetoc key, and otherwise 'modified' gives a
								// modifieddatetoc key; either key is prefixed with the locale, or
								// with en_US when there is none.
								StringBuilder propkey = new StringBuilder(locale.equals(Locales.NO_LOCALE) ? Locale.US
										.toString() : locale.toString());
								// load Date (createddatetoc and
								// modifieddatetoc)
								String publishdate = reader.getAttributeValue(null, "date");
								if (Strings.isBlank(publishdate)) {
									publishdate = reader.getAttributeValue(null, "modified");
									propkey.append(".modifieddatetoc");
								} else {
									propkey.append(".createddatetoc");
								}
								if (!Strings.isBlank(publishdate)) {
									if (metaMap == null) {
										metaMap = new HashMap<String, String>();
									}
									// For example, href 'book/topics/a.dita' in locale en_US with
									// a date gives the key 'topics/a.dita#en_US.createddatetoc'.
									metaMap.put(createMetaKey(href, fragmentName) + "#" + propkey.toString(),
											publishdate);
								}
							}
						} else if (XMLStreamReader.END_ELEMENT == reader.getEventType()) {
							// Every visible start element pushed one entry on both stacks, so this
							// pop pairs with it.
							String clazz = clazzStack.pop();
							String tag = tagStack.pop();
							LOG.trace("Leaving {} {}", tag, clazz);
							// Note: careful with "- " prefix!
							if (match(clazz, tag, "topicgroup")) {
								topicGroupStack.pop();
							} else if (isTopicref(clazz, tag) || match(clazz, tag, "navref")) {
								order.pop();
								Toc toc = current.pop();
								// When a node's href starts with '#', its children are also
								// appended to the parent, while the node itself stays among the
								// parent's items.
								if (toc.getHref() != null && toc.getHref().length() > 0 && toc.getHref().charAt(0) == '#') {
									current.peek().getItems().addAll(toc.getItems());
								}
							} else if (match(clazz, tag, "anchor")) {
								order.pop();
								current.pop();
							}
						}

						reader.next();
					}
					// The map node is not popped at its end tag, so it is the node left on
					// current.
					root = current.pop();
					assert current.isEmpty();
				} finally {
					// Written in finally, so dates gathered before an error are still stored;
					// every map of the same source writes to the same 'sourceName/meta' key.
					if (metaMap != null) {
						CACHE.put(sourceName + "/" + "meta", metaMap);
					}
					reader.close();
				}
			} finally {
				IOUtils.closeQuietly(in);
			}
		} catch (XMLStreamException e) {
			LOG.error("XML parse error for product: {}", t.getKey(), e);
		} catch (Sources.SourceNotFoundException e) {
			LOG.error("Missing resource: {}", t.getKey());
		} catch (EmptyStackException e) {
			LOG.error("Invalid XML: {}", t.getKey());
		} catch (ArrayIndexOutOfBoundsException e) {
			// The shared factory is rebuilt and the parse is retried once; the retry passes false,
			// so a second failure of this kind returns null.
			LOG.error("XML parsing error for product: {}", t.getKey(), e);
			inFactory = getXMLInputFactory();
			if (retryOnError) {
				LOG.info("XML parsing is retrying for product: {}", t.getKey());
				return parse(repo, t, false);
			}
		} catch (Exception e) {
			LOG.error("Other error for product: {}", t.getKey(), e);
		}
		// Null after any caught error, since root is set only once the whole document has been
		// read.
		return root;
	}

	/**
	 * A null href gives the de-localed fragment. Otherwise the result is the text after the first
	 * '/', provided that slash is not at index 0, which drops the source name that prefix added.
	 */
	private String createMetaKey(String href, String fragmentName) {
		String key = "";
		if (href == null) {
			key = Locales.deLocaled(fragmentName);
		} else if (href.indexOf("/") > 0) {
			key = href.substring(href.indexOf("/") + 1);
		} else {
			key = href;
		}
		return key;
	}

	private void collectAttributes(XMLStreamReader reader, Toc toc) {
		for (String att : Constants.DEFAULT_ATTRS) {
			String value = reader.getAttributeValue(null, att);
			// Missing or empty attributes are skipped, and the others are stored trimmed.
			if (Strings.length(value) == 0)
				continue;
			toc.getAttributes().put(att, value.trim());
		}
	}

	private boolean isMapChild(final Stack<String> tagStack) {
		// The stack holds the root element and this element, so this element is a direct child of
		// the root.
		return tagStack.size() == 2;
	}

	/**
	 * Values already on current win; only keys that are absent there are copied from parent.
	 */
	private void mergeIfNotExist(Map<String, String> current, Map<String, String> parent) {
		if (parent != null && !parent.isEmpty()) {
			for (String key : parent.keySet()) {
				String parentValue = parent.get(key);
				if (!current.containsKey(key))
					current.put(key, parentValue);
			}
		}
	}

	/**
	 * Direct children of the map inherit the map's attributes, while deeper elements inherit from
	 * the innermost open topic group rather than from their parent ref.
	 */
	private void mergeParentIfNotExist(Toc toc, final boolean isMapChild, Toc map, Toc topicGroup) {
		if (map != null && isMapChild) {
			mergeIfNotExist(toc.getAttributes(), map.getAttributes());
		} else if (topicGroup != null) {
			mergeIfNotExist(toc.getAttributes(), topicGroup.getAttributes());
		}
	}

	private String obtainAnchorId(String sourceName, String fragmentName, String anchor) {
		StringBuilder sb = new StringBuilder();
		return sb.append(sourceName).append('/').append(fragmentName).append('/').append(anchor).toString();
	}

	private String obtainTocId(String sourceName, String fragmentName, Collection<Integer> order) {
		StringBuilder sb = new StringBuilder();
		sb.append(sourceName).append('/').append(fragmentName);
		int index = 0;
		for (int i : order) {
			if (index > 0)
				sb.append('-').append(i);
			else
				sb.append('/').append(i);
			index++;
		}
		String ans = sb.toString();
		// FilenameUtils.normalize returns null when '..' segments climb above the start, and the
		// raw id is kept in that case.
		String normalized = FilenameUtils.normalize(ans, true);
		return normalized != null ? normalized : ans;
	}

	private boolean match(String clazz, String tag, String target) {
		// A class attribute, when present, decides on its own, and tag names are compared only for
		// elements without one. For example, class '- map/topicref classify-d/subjectref ' matches
		// both 'topicref' and 'subjectref'.
		return (clazz != null && clazz.contains(CLASS_PAIRS.get(target))) || (clazz == null && tag.equals(target));
	}

	private boolean isTopicref(String clazz, String tag) {
		// Subject refs also carry the topicref token, so they are excluded here, while topicheads
		// count as refs.
		return (match(clazz, tag, "topicref") && !match(clazz, tag, "subjectref")) || match(clazz, tag, "topichead");
	}
	
	private static XMLInputFactory getXMLInputFactory() {
		XMLInputFactory inFactory = XMLInputFactory.newInstance();
		if (KCConfig.isEnabled(KCProperties.JAVA_XML_LOCATION_PATCH)) {
			inFactory.setProperty("javax.xml.stream.isSupportingLocationCoordinates", false);
		}
		
		// Only the first service-loaded XMLResolver is installed.
		final Iterator<XMLResolver> iterator = ServiceLoader.load(XMLResolver.class).iterator();
		if (iterator.hasNext())
			inFactory.setXMLResolver(iterator.next());
		else
			LOG.error("No valid XMLResolver is found.");
		LOG.info("XMLInputFactory instance created: {}", inFactory);
		return inFactory;
	}
}
