/*
 * Streams a sitemap XML urlset for one source and locale. The constructor fixes the URL prefix and
 * the shared lastmod date. build then walks the source's table of contents, plus any extra tocs,
 * and writes one url entry for each distinct supported href. Each entry holds a loc, made through
 * the IC mapping or by prefixing the href, the lastmod, and a PageMap DataObject whose attributes
 * come from the toc classification, the locale and the publish date. The output stream is closed
 * when build ends, whether it succeeds or fails.
 */
package com.ibm.kc.sitemap;

import com.ibm.common.core.Closure;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Repository;
import com.ibm.kc.toc.ExtraTocs;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.toc.TocClassificationHelper;
import com.ibm.kc.toc.TocTree;
import com.ibm.kc.toc.TocUtils;
import com.ibm.kc.toc.TocVisitor;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.ProductFamilyHelper;
import com.ibm.kc.utils.TaxonomyHelper;

import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sitemap XML builder, for a given source.
 */
public class SitemapBuilder implements SitemapConstants {

	/**
	 * One factory is shared by every builder, and each call to build creates its own writer from
	 * it.
	 */
	private static final XMLOutputFactory factory = XMLOutputFactory.newInstance();
	/**
	 * MessageFormat pattern: for a toc source "abc" it yields "abc/", the leading part stripped
	 * from an href before IC mapping.
	 */
	private static final String HREF_SOURCE_PREFIX = "{0}/";
	private static final Logger LOG = LoggerFactory.getLogger(SitemapBuilder.class);

	/**
	 * Set to the first href accepted during a build, then passed to the IC URL mapping for every
	 * later entry.
	 */
	private String homepageHref = null;
	/**
	 * A null locale makes build write an empty urlset.
	 */
	private Locale locale = null;
	private String sitemapLastMod = null;
	private String source = null;
	private String urlPrefix = null;
	/**
	 * Reset at the start of each build and incremented for each url element opened.
	 */
	private int urlsCreated = 0;
	private XMLStreamWriter writer = null;
	private Repository repo = null;

	public SitemapBuilder(String source, Repository repo) {
		this(source, Locales.NO_LOCALE, repo);
	}

	/**
	 * Sitemap builder
	 * 
	 * @param source
	 */
	public SitemapBuilder(String source, Locale locale, Repository repo) {
		this.source = source;
		this.locale = locale;
		this.repo = repo;
		// Prefix and lastmod are read once here, so config changes made later do not affect this
		// builder.
		initialize();
	}

	/**
	 * Appends the lang parameter to the given URL.
	 * 
	 * @see Locales#NO_LOCALE
	 * @param url
	 * @param locale
	 */
	private String addLangParameter(String url, Locale locale) {
		if (StringUtils.isBlank(url)) {
			return url;
		}

		// Null, English and NO_LOCALE locales all fall back to English.
		if (locale == null || Locale.ENGLISH.getLanguage().equals(locale.getLanguage()) || Locales.NO_LOCALE.equals(locale)) {
			locale = Locale.ENGLISH;
		}

		try {
			URI uri = new URI(url);
			// With IC mapping the raw locale string is used; otherwise it is first converted to
			// the UI locale form.
			String lang = SitemapConfig.useICMapping() ? locale.toString() : Locales.toUILocale(locale.toString());
			lang = SitemapUtils.getLanguage(lang);

			String sitemapUrl = url;

			// Trace with a resolved lang of en: "p/a.html?x=1#s" loses "#s", then "?x=1", gets
			// "?lang=en", then "&x=1" and "#s" back, giving "p/a.html?lang=en&x=1#s". If no
			// separator is found, substringBeforeLast returns the string unchanged.
			sitemapUrl = StringUtils.substringBeforeLast(sitemapUrl, CHAR_HASH);
			sitemapUrl = StringUtils.substringBeforeLast(sitemapUrl, "?");
			sitemapUrl += "?lang=" + lang;

			if (StringUtils.isNotBlank(uri.getRawQuery())) {
				sitemapUrl += "&" + uri.getRawQuery();
			}

			if (StringUtils.isNotBlank(uri.getRawFragment())) {
				sitemapUrl += CHAR_HASH + uri.getRawFragment();
			}

			return sitemapUrl;
		} catch (URISyntaxException e) {
			LOG.error("Invalid sitemap URL: {}", url);
		}
		// An unparsable URL is logged and returned unchanged, without the lang parameter.
		return url;
	}

	public void build(OutputStream outputStream) throws XMLStreamException {
		try {
			urlsCreated = 0;
			writer = factory.createXMLStreamWriter(outputStream, UTF_8);

			writer.writeStartDocument();
			writer.writeStartElement(ELEMENT_URL_SET);
			writer.writeNamespace(null, NS_URI_SITEMAP);

			// With no locale no tocs are loaded, so the document holds only the empty urlset.
			if (locale != null) {
				final TocClassificationHelper helper = new TocClassificationHelper(repo);

				// Shared by all tocs, extra tocs included, so a page reachable from several tocs
				// is written once.
				final Collection<String> processedHrefs = new HashSet<String>();

				List<Toc> tocs = new ArrayList<Toc>();

				tocs.addAll(TocTree.loadTocTree(repo, source, locale));

				// A failure here is logged and the sitemap is built from the main toc tree only.
				try {
					final List<Toc> extraTocs = ExtraTocs.collect(repo, source, locale);
					if (extraTocs != null) {
						tocs.addAll(extraTocs);
					}
				} catch (Exception e) {
					LOG.warn("Failed to collect extraTocs: {}", source, e);
				}

				// Without IC mapping, a product family welcome page wraps all tocs under one
				// expandable toc rooted at that page.
				if (!SitemapConfig.useICMapping()) {
					final String welcomePage = ProductFamilyHelper.getWelcomePageHref(repo, source);
					if (Strings.isNotBlank(welcomePage)) {
						final Toc productFamilyToc = Toc.createExpandableToc(welcomePage, source, source, tocs);
						tocs = new ArrayList<Toc>();
						tocs.add(productFamilyToc);
					}
				}

				try {
					// One publish date is computed for the whole toc set and written to every
					// entry.
					final long date = TocUtils.getPublishDate(source, locale, repo, tocs);
					final String publishDate = PAGEMAP_DATE_FORMAT.format(date);

					new TocVisitor(repo, locale).foreach(new Closure<Toc>() {
						public void execute(Toc toc) {
							final String href = toc.getHrefNoAnchor();

							// The key is the href without its anchor, so several anchors in one
							// page give a single entry.
							if (!isSupportedHref(href) || processedHrefs.contains(href)) {
								return; // skip
							}

							processedHrefs.add(href);

							if (Strings.isBlank(homepageHref)) {
								homepageHref = href;
							}

							try {

								writer.writeStartElement(ELEMENT_URL);
								// Counted as soon as the element is opened, even if loc later
								// stays empty.
								urlsCreated++;

								if (href != null) {
									writer.writeStartElement(ELEMENT_LOCATION);

									String url = null;

									if (SitemapConfig.useICMapping()) {
										final String tocSource = TocClassificationHelper.getSource(toc);
										if (Strings.isNotBlank(tocSource)) {
											// strip href prefix (source)
											final String relativeHref = href.replaceFirst(
													MessageFormat.format(HREF_SOURCE_PREFIX, tocSource), "");
											// map resource url for IC
											url = GSSURLMapping.transform2ICURL(tocSource, relativeHref, homepageHref);
										}
									}

									// Used when IC mapping is off or yields no URL; if the prefix
									// is also null, loc is written empty.
									if (url == null && urlPrefix != null) {
										url = urlPrefix + href;
									}

									if (url != null) {
										url = addLangParameter(url, locale);
										writer.writeCharacters(url);
									}
									writer.writeEndElement(); // loc
								}

								writer.writeStartElement(ELEMENT_LASTMOD);
								writer.writeCharacters(sitemapLastMod);
								writer.writeEndElement(); // lastmod

								writer.writeStartElement(ELEMENT_PAGEMAP);
								writer.writeNamespace(null, NS_URI_PAGEMAP);

								writer.writeStartElement(ELEMENT_DATA_OBJECT);
								writer.writeAttribute(ATTRIBUTE_TYPE, KC_PAGEMAP);

								final Map<String, String> attributes = helper.getClassification(toc);

								String scope = source;
								// A foundin classification overrides the default scope, which is
								// the source.
								if (attributes != null && attributes.containsKey("foundin")) {
									scope = attributes.get("foundin");
								}

								writeAttributeElement(KC_ATTRIBUTE_SCOPE, scope);

								if (locale != null) {
									if (!Strings.isBlank(locale.getLanguage()))
										writeAttributeElement(KC_ATTRIBUTE_LANGUAGE, SitemapUtils.getLanguage(locale));
									if (!Strings.isBlank(locale.getCountry()))
										writeAttributeElement(KC_ATTRIBUTE_COUNTRY, locale.getCountry());
								} else
									writeAttributeElement(KC_ATTRIBUTE_LANGUAGE, Locale.ENGLISH.getLanguage());

								if (publishDate != null) {
									writeAttributeElement(KC_ATTRIBUTE_DATE, publishDate);
								}

								// Taxonomy attributes are written in TaxonomyHelper order, their
								// names mapped through PagemapAttributeMapper, and blank values
								// are skipped.
								final Map<String, String> classification = helper.getClassification(toc);
								if (classification != null && !classification.isEmpty()) {
									for (String att : TaxonomyHelper.attributes()) {
										if (classification.containsKey(att)) {
											final String value = classification.get(att);
											if (Strings.isNotBlank(value)) {
												writeAttributeElement(PagemapAttributeMapper.map(att), value);
											}
										}
									}
								}

								writer.writeEndElement(); // DataObject

								writer.writeEndElement(); // PageMap

								writer.writeEndElement(); // url

							} catch (XMLStreamException e) {
								LOG.error("Error generationg sitemap for " + source, e);
								// The unchecked exception stops the whole visit; the outer catch
								// does not see it, but the finally blocks still run.
								throw new IllegalStateException(e); // no sitemap with a half-written url
							}
						}
					}).process(tocs);
 
				} finally {
					// Runs even when the visit throws, so the helper is always released.
					processedHrefs.clear();
					helper.release();
				}
			}

			writer.writeEndElement(); // urlset
			writer.writeEndDocument();
			writer.flush();
			writer.close();
		} catch (XMLStreamException e) {
			if (writer != null) {
				try {
					// Pushes partial output to the stream before the original error is rethrown.
					writer.flush();
				} catch (XMLStreamException x) {
					// ignore
				}
			}
			throw e;
		} finally {
			// Closes the caller's stream in every case, so the caller must not write to it after
			// build.
			IOUtils.closeQuietly(outputStream);
		}
	}

	public int getUrlsCreated() {
		return urlsCreated;
	}

	/**
	 * Initialize url prefix (IC mapping or default) and last modified date
	 */
	private void initialize() {
		// IC-specific mapping
		if (SitemapConfig.useICMapping() && !Strings.isBlank(source)) {
			// The IC-specific prefix is tried first, and only for a non-blank source.
			urlPrefix = GSSURLMapping.mapToIcPrefix(source);
		}

		// default url prefix
		if (urlPrefix == null) {
			urlPrefix = SitemapConfig.getKCUrlPrefix();
		}

		if (urlPrefix != null && !urlPrefix.endsWith(PATH_SEPARATOR)) {
			urlPrefix += PATH_SEPARATOR;
		}

		long lastModified = SitemapUtils.getCacheTimestamp(source);

		// A zero or negative cache timestamp falls back to the current time.
		if (lastModified <= 0) {
			lastModified = System.currentTimeMillis();
		}

		this.sitemapLastMod = LASTMOD_DATE_FORMAT
				.format(lastModified);
	}

	private boolean isSupportedHref(String href) {
		if (href != null) {
			// Lower-casing lets ".HTML" match the lower-case supported types.
			href = href.toLowerCase();
			try {
				// Resolving against the prefix keeps query and fragment out of the path, so
				// "a/b.html?x=1" is accepted.
				URI uri = new URI(urlPrefix + href);

				// filter supported type

				final String path = uri.getPath();

				if (StringUtils.isNotBlank(path)) {
					for (String type : SUPPORTED_FILE_TYPES) {
						if (path.endsWith(type)) {
							return true;
						}
					}
				} else {
					return false;
				}
			} catch (URISyntaxException e) {
				return false;
			}
		}
		// Null hrefs and paths with no supported ending are rejected.
		return false;
	}

	private void writeAttributeElement(String name, String value) throws XMLStreamException {
		if (Strings.isBlank(value)) {
			return;
		}

		String rest = value;

		// emit the value in chunks of at most MAX_TOKENS space-separated tokens
		while (Strings.isNotBlank(rest)) {
			// The limit keeps everything after the tenth token in the last slot, e.g. 25 tokens
			// give elements of 10, 10 and 5.
			final String tokens[] = rest.split(CHAR_SPACE, MAX_TOKENS + 1);

			if (tokens.length == MAX_TOKENS + 1) {
				rest = tokens[MAX_TOKENS];
			} else {
				rest = null;
			}

			final StringBuilder text = new StringBuilder();

			for (int index = 0; index < tokens.length && index < MAX_TOKENS; ++index) {
				// Each token passes through normalizeKey before being joined with single spaces.
				final String token = SitemapUtils.normalizeKey(tokens[index]);

				text.append(token);

				if (index + 1 < tokens.length && index + 1 < MAX_TOKENS)
					text.append(CHAR_SPACE);
			}

			// Attribute element
			writer.writeStartElement(ELEMENT_ATTRIBUTE);
			// Every chunk repeats the same attribute name.
			writer.writeAttribute(ATTRIBUTE_NAME, name);
			writer.writeCharacters(text.toString());
			writer.writeEndElement(); // attribute
		}
	}
}
