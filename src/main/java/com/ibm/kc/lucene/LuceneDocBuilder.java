package com.ibm.kc.lucene;

import com.ibm.common.core.Strings;
import com.ibm.kc.content.Constants;
import com.ibm.kc.topic.Topic;
import com.ibm.kc.utils.Utf8Helper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The builder of lucene documents
 */
final class LuceneDocBuilder {
	private static final Logger LOG = LoggerFactory.getLogger(LuceneDocBuilder.class);

	/**
	 * Gets a search document using specified topic
	 * 
	 * @param t
	 * @param lastmodified
	 * @return
	 */
	public static Document build(Topic t, long lastmodified) {
		String key = t.getID();
		// Collapses "segment/../" pairs repeatedly, because one pass can expose a new pair.
		// Example: "a/b/c/../../d" becomes "a/b/../d" and then "a/d".
		while (key.matches(".*[^/:]+/\\.\\./.*")) {
			// e.g. ws.ic_foundation.tul/../dojo/6: security:index_contentindex.dita
			key = key.replaceAll("[^/:]+/\\.\\./", "");
		}
		Document doc = new Document();
		// Stored untokenized as a millisecond DateTools string, so range filters can compare it as
		// text.
		doc.add(new Field(MetaData.modified.name(), DateTools.timeToString(lastmodified,
				DateTools.Resolution.MILLISECOND), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(MetaData.key.name(), key, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// Copy all available attributes
		for (String att : Constants.DEFAULT_ATTRS) {
			if (!t.has(att))
				continue;
			String value = t.get(att);
			if (Strings.isBlank(value))
				continue;
			// Attributes are searchable but not stored, so they cannot be read back from hits.
			doc.add(new Field(att, value, Field.Store.NO, Field.Index.ANALYZED));
		}
		// Resolve "scope" field
		String scope = key.split("[/:]", 2)[0]; // Extract product from topic's
												// key
		// Override above extracted scope with "foundin" property, if any
		if (t.has("foundin")) {
			String v = t.get("foundin");
			if (!Strings.isBlank(v))
				scope = v;
		}
		doc.add(new Field(MetaData.scope.name(), scope, Field.Store.YES, Field.Index.ANALYZED));

		// Add keywords explicitly
		String v = t.get("keywords");
		if (Strings.length(v) > 0)
			doc.add(new Field(MetaData.keywords.name(), v, Field.Store.NO, Field.Index.ANALYZED));
		// Add title
		v = t.get("searchtitle");
		// The title falls back only when searchtitle is absent. A present but empty searchtitle
		// means no title field at all.
		if (v == null)
			v = t.getTitle();
		if (Strings.length(v) > 0)
			doc.add(new Field(MetaData.title.name(), v, Field.Store.YES, Field.Index.ANALYZED));
		// Add description
		if (Strings.length(t.getDescription()) > 0)
			doc.add(new Field(MetaData.description.name(), t.getDescription(), Field.Store.YES, Field.Index.ANALYZED));

		// Add 4 naive searching meta data
		addMetaDataField(MetaData.activity.name(), doc, t);
		addMetaDataField(MetaData.product.name(), doc, t);
		addMetaDataField(MetaData.operatingsystem.name(), doc, t);
		addMetaDataField(MetaData.type.name(), doc, t);

		// Add content (if any)
		try {
			// An unreadable body only logs a warning. The document is still returned without
			// content.
			InputStream in = t.open();
			if (in != null) {
				String content = Utf8Helper.toString(in);
				if (Strings.length(content) > 0) {
					doc.add(new Field("content", content, Field.Store.NO, Field.Index.ANALYZED));
				}
			}
		} catch (IOException e) {
			LOG.warn("Unable to retrieve content for " + key, e);
		}
		return doc;
	}

	/**
	 * Add meta-data (specified through keyword defined among `field`) to given
	 * Document under specified name
	 * @param fieldName
	 * @param doc
	 * @param topic
	 */
	private static void addMetaDataField(String fieldName, Document doc, Topic topic) {
		if (topic.has(fieldName)) {
			String v = topic.get(fieldName);
			if (!Strings.isBlank(v))
				doc.add(new Field(fieldName, v, Field.Store.YES, Field.Index.ANALYZED));
		}
	}
}
