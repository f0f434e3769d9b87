/*
 * Writes a list of Subject trees as JSON. Each entry goes under a fixed facet name taken by
 * position. The locale comes from the request's locale parameter and selects the title Properties
 * passed to SubjectAdapter. Before writing, filtered copies each tree with only its ids, names and
 * children. This means href and the flags never reach the output.
 */
package com.ibm.kc.taxonomy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Utf8Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class TaxoFacetsWriter implements MessageBodyWriter<List<Subject>> {

	/**
	 * Position i of the list is written under facets[i]. Entries past the third are ignored.
	 */
	private final String[] facets = { "task", "type", "os" };
	
	@Context
	private HttpServletRequest request;

	@Override
	public boolean isWriteable(Class<?> clazz, Type type, Annotation[] ann,
			MediaType media) {
		// Only a parameterized type whose first argument is Subject is accepted; a raw List is
		// refused.
		if (type instanceof ParameterizedType) {
			Type[] types = ((ParameterizedType) type).getActualTypeArguments();
			if (types[0].equals(Subject.class))
				return true;
		}
		return false;
	}

	@Override
	public long getSize(List<Subject> t, Class<?> clazz, Type type,
			Annotation[] ann, MediaType media) {
		// -1 leaves the content length undetermined.
		return -1; // unknown size
	}

	@Override
	public void writeTo(List<Subject> list, Class<?> clazz, Type type,
			Annotation[] ann, MediaType media,
			MultivaluedMap<String, Object> map, OutputStream out)
			throws IOException {

		// Without an injected request, NO_LOCALE is used.
		Locale locale = request != null ? Locales.of(request
				.getParameter("locale")) : Locales.NO_LOCALE;
		// The locale may be missing from the map; SubjectAdapter then substitutes empty titles.
		Properties titles = Taxonomy.availableLocales().get(locale);


		TypeAdapter<Subject> ta = new SubjectAdapter(titles);
		Gson gson = new GsonBuilder().registerTypeAdapter(Subject.class, ta)
				.create();
		JsonWriter w = new JsonWriter(Utf8Helper.toWriter(out));

		w.beginObject();
		for (int i = 0; i < facets.length; i++) {
			// A shorter list stops early. A two-element list writes only task and type.
			if (i >= list.size())
				// lack of parity
				break;
			w.name(facets[i]);
			gson.toJson(filtered(list.get(i)), Subject.class, w);
		}
		w.endObject();
		// The stream is flushed but not closed, so the container keeps control of it.
		w.flush();

	}

	/**
	 * The copy keeps only id and name at every level. A childless node gets items set to null, so
	 * SubjectAdapter omits its items key.
	 */
	private Subject filtered(Subject p) {
		Subject ans = new Subject(p.id, p.name);
		for (Subject item : p.getItems())
			ans.getItems().add(filtered(item));
		if (ans.getItems().size() == 0)
			ans.items = null;
		return ans;
	}

}
