package com.ibm.kc.utils;

import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.sitemap.PagemapAttributeMapper;
import com.ibm.kc.sitemap.SitemapConstants;
import com.ibm.kc.sitemap.SitemapUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The pieces that SourceWriter puts into the head of a topic: the Google PageMap of the topic
 * (the same DataObject as in the sitemaps) and its canonical link.
 */
public final class HTMLHeadUtil {

	/**
	 * The PageMap of a topic: its scope, language and country, publish date, and the taxonomy
	 * attributes of its classification.
	 */
	public static String getPageMap(Sources.Source src, String key, String href, String locale,
			Map<String, String> classification) {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(SitemapConstants.ELEMENT_PAGEMAP).append(">\n");
		sb.append("<").append(SitemapConstants.ELEMENT_DATA_OBJECT).append(" type=\"")
				.append(SitemapConstants.KC_PAGEMAP).append("\">\n");
		String scope = classification.containsKey("foundin") ? classification.get("foundin") : key;
		attribute(sb, SitemapConstants.KC_ATTRIBUTE_SCOPE, scope);
		Locale l = StringUtils.isBlank(locale) ? Locale.ENGLISH : Locales.of(locale);
		attribute(sb, SitemapConstants.KC_ATTRIBUTE_LANGUAGE, SitemapUtils.getLanguage(l));
		attribute(sb, SitemapConstants.KC_ATTRIBUTE_COUNTRY, l.getCountry());
		synchronized (SitemapConstants.PAGEMAP_DATE_FORMAT) {
			attribute(sb, SitemapConstants.KC_ATTRIBUTE_DATE,
					SitemapConstants.PAGEMAP_DATE_FORMAT.format(new Date(src.getLastModified())));
		}
		for (String att : TaxonomyHelper.attributes()) {
			attribute(sb, PagemapAttributeMapper.map(att), classification.get(att));
		}
		sb.append("</").append(SitemapConstants.ELEMENT_DATA_OBJECT).append(">\n");
		sb.append("</").append(SitemapConstants.ELEMENT_PAGEMAP).append(">\n");
		return sb.toString();
	}

	private static void attribute(StringBuilder sb, String name, String value) {
		if (StringUtils.isNotBlank(value)) {
			sb.append("<").append(SitemapConstants.ELEMENT_ATTRIBUTE).append(" name=\"").append(name)
					.append("\" value=\"").append(StringEscapeUtils.escapeXml(value)).append("\"/>\n");
		}
	}

	/**
	 * The link to the topic on the canonical server (kc.canonical.server) that replaces the
	 * server that was asked.
	 */
	public static String getCanonical(String href, String locale, String serverName) {
		String canonical = KCConfig.get(KCProperties.KC_CANONICAL_SERVER);
		if (StringUtils.isBlank(canonical) || canonical.equalsIgnoreCase(serverName)) {
			return null;
		}
		StringBuilder url = new StringBuilder("http://").append(canonical)
				.append(KCConfig.get(KCProperties.CONTEXT_ROOT)).append('/').append(Locales.deLocaled(href));
		if (StringUtils.isNotBlank(locale)) {
			url.append("?lang=").append(locale);
		}
		return "<link rel='canonical' href='" + StringEscapeUtils.escapeXml(url.toString()) + "'/>\n";
	}

	private HTMLHeadUtil() {
	}
}
