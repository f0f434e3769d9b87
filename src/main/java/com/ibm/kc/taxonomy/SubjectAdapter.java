/*
 * Writes a Subject tree as a JSON object, and reading is not supported. The object has the
 * identifier/label header and the top-level items. Each node carries its id, a title looked up by
 * id with the name as fallback, and an href when it is not blank. The flags are written only when
 * true, and children only when present. The writer is left open, so a caller can write several
 * subjects into one enclosing object.
 */
package com.ibm.kc.taxonomy;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ibm.common.core.Strings;

import java.io.IOException;
import java.util.Properties;

class SubjectAdapter extends TypeAdapter<Subject> {

	private final Properties titles;

	SubjectAdapter(Properties titles) {
		// A null titles becomes an empty Properties, so every title falls back to the subject's
		// name.
		this.titles = titles != null ? titles : new Properties();
	}

	@Override
	public void write(JsonWriter w, Subject s) throws IOException {
		w.beginObject();
		w.name("identifier").value("id");
		w.name("label").value("title");
		// A null subject or null items gives an object holding only the header keys.
		if (s != null && s.items != null) {
			w.name("items").beginArray();
			for (Subject item : s.getItems())
				serialize(item, w);
			w.endArray();
		}
		w.endObject();
	}

	private void serialize(Subject s, JsonWriter w) throws IOException {
		// todo: smarter handling!

		w.beginObject();
		w.name("id").value(s.id);

		// id, title

		w.name("title").value(this.titles.getProperty(s.id, s.name));
		// href - when exists.

		if (Strings.isNotBlank(s.href))
			w.name("href").value(s.href);

		// isParent - when exists

		if (s.isParent != null && s.isParent)
			w.name("isParent").value(true);

		// isProductLanding - when exists

		if (s.isProductLanding != null && s.isProductLanding)
			w.name("isProductLanding").value(true);

		// items

		if (s.items != null && s.items.size() > 0) {
			// An empty child list is omitted just like a null one.
			w.name("items").beginArray();
			for (Subject item : s.items) {
				serialize(item, w);
			}
			w.endArray();
		}
		w.endObject();
	}

	@Override
	public Subject read(JsonReader in) throws IOException {
		throw new UnsupportedOperationException();
	}

}
