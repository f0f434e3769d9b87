package com.ibm.kc.exceptions;

import com.ibm.kc.utils.Utf8Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Writes an {@link ErrorObject} as JSON: <code>{errorKey, error}</code>.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ErrorObjectWriter implements MessageBodyWriter<ErrorObject> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return ErrorObject.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(ErrorObject t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(ErrorObject t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		IOUtils.copy(Utf8Helper.toStream(t.buildErrorObjectEntity().toString()), entityStream);
	}
}
