/*
 * A JAX-RS writer that serialises a SearchResult, items included, to JSON with a default Gson and
 * streams it as UTF-8.
 */
package com.ibm.kc.search;

import com.google.gson.Gson;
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
 * Writes a {@link SearchResult} as JSON: total, count, start, next, previous, indexing and the
 * items (id, title, desc, href, score, foundIn, publishDate, types); unset values are left out.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class SearchResultWriter implements MessageBodyWriter<SearchResult> {

    @Override
    public boolean isWriteable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
        return SearchResult.class.isAssignableFrom( type );
    }

    @Override
    public long getSize( SearchResult t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
        // -1 leaves the length unknown, so JAX-RS does not set it ahead of writing.
        return -1;
    }

    @Override
    public void writeTo( SearchResult t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                         MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream ) throws IOException, WebApplicationException {
        // Gson reads the fields by reflection, so count, next, previous and indexing appear even
        // without getters. A new Gson is built on each call.
        StreamUtils.copy( Utf8Helper.toStream( new Gson().toJsonTree( t ).toString() ), entityStream );
    }
}
