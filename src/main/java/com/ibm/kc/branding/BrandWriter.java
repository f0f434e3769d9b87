/*
 * A JAX-RS writer that serialises a Brand to JSON with Gson's default settings and streams it as
 * UTF-8. The JSON tree is exposed for other code to reuse.
 */
package com.ibm.kc.branding;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.ibm.kc.utils.StreamUtils;
import com.ibm.kc.utils.Utf8Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes a {@link Brand} as JSON; the names are those of the bean fields, and unset values are left out.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class BrandWriter implements MessageBodyWriter<Brand> {

	/**
	 * A new default Gson is made per call and maps the bean's fields by reflection, so fields
	 * without getters still appear.
	 */
	public static JsonElement convert(Brand brand) {
		return new Gson().toJsonTree(brand);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return Brand.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(Brand t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 means the length is unknown ahead of writing.
		return -1;
	}

	@Override
	public void writeTo(Brand t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		// The tree is built first and then rendered to a string, which is encoded as UTF-8 and
		// copied to the response.
		StreamUtils.copy(Utf8Helper.toStream(convert(t).toString()), entityStream);
	}
}
