/*
 * A JAX-RS writer that renders a TranslatedMessage as HTML. It localises the message for the
 * request, HTML-escapes it, and streams it out as UTF-8.
 */
package com.ibm.kc;

import com.ibm.kc.utils.HttpServletRequestLocaleProvider;
import com.ibm.kc.utils.Utf8Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes a {@link TranslatedMessage} as HTML: the text of its key in com/ibm/kc/messages.properties,
 * in the language of the request.
 */
@Provider
@Produces(MediaType.TEXT_HTML)
public class TranslatedMessageWriter implements MessageBodyWriter<TranslatedMessage> {

	/**
	 * Injected by JAX-RS. The null check below covers a writer used without a current request.
	 */
	@Context
	private HttpServletRequest request;

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return TranslatedMessage.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(TranslatedMessage t, Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType) {
		// -1 tells JAX-RS the length is unknown, so it is not set ahead of writing.
		return -1;
	}

	@Override
	public void writeTo(TranslatedMessage t, Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
			throws IOException {
		// Without a request, a null locale is handed to Messages.
		Locale locale = request != null ? new HttpServletRequestLocaleProvider(request).get() : null;
		String text = Messages.getMessage(t.getMessageKey(), t.getSubstitutionParameters(), locale);
		// The text is escaped after substitution, so a < or & in the message or its parameters
		// shows as text rather than markup.
		IOUtils.copy(Utf8Helper.toStream(StringEscapeUtils.escapeHtml(text)), entityStream);
	}
}
