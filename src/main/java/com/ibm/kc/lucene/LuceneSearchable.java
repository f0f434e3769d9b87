/*
 * Wraps a loaded Lucene document and its score for use as a search hit.
 */
package com.ibm.kc.lucene;

import com.ibm.common.core.Strings;
import com.ibm.kc.lucene.SearchService.SimpleSearchable;

import java.util.Arrays;

import org.apache.lucene.document.Document;

final class LuceneSearchable extends SimpleSearchable {
	private final Document doc;
	private final float score;

	public LuceneSearchable(Document doc, float score) {
		this.doc = doc;
		this.score = score;
	}

	@Override
	public float getScore() {
		return score;
	}

	@Override
	public String getAttribute(String key) {
		// Joins every stored value of the field with commas; e.g. values "a" and "b" give "a,b".
		return Strings.join(Arrays.asList(this.doc.getValues(key)), ",");
	}
}
