/*
 * Serializes search results for JAX-RS JSON responses as an object with type "MAP", the total hit
 * count as a string, and an items array holding one object per result. Each item carries the key,
 * title, optional description, the non-empty attributes from Constants.DEFAULT_ATTRS plus modified
 * and type, the score as a string, and source, path and href derived from the key.
 */
package com.ibm.kc.lucene;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.common.core.Strings;
import com.ibm.kc.content.Constants;
import com.ibm.kc.utils.StreamUtils;
import com.ibm.kc.utils.Utf8Helper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonWriter implements MessageBodyWriter<SearchService.SearchResult> {

  private static final String DEFAULT_PATTERN = "$source/$path$toc";
  @Context
  UriInfo                     uriInfo;

  /**
   * Accepts SearchResult and its subclasses, whatever the media type.
   */
  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
                             MediaType mediaType) {
    // genericType is not checked.
    return SearchService.SearchResult.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(SearchService.SearchResult t, Class<?> type, Type genericType, Annotation[] annotations,
                      MediaType mediaType) {
    // -1 tells JAX-RS the length is unknown in advance.
    return -1;
  }

  @Override
  public void writeTo(SearchService.SearchResult t, Class<?> type, Type genericType, Annotation[] annotations,
                      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
                      OutputStream entityStream) throws IOException, WebApplicationException {
    JsonObject ans = asJson(t, httpHeaders);
    StreamUtils.copy(Utf8Helper.toStream(ans.toString()), entityStream);
  }

  protected JsonObject asJson(SearchService.SearchResult t, MultivaluedMap<String, Object> httpHeaders) {
    if (httpHeaders != null)
      httpHeaders.add("Content-Type", MediaType.APPLICATION_JSON);

    // urlPattern starts empty, so DEFAULT_PATTERN is always used here.
    String urlPattern = "";
    if (urlPattern.length() == 0) {
      urlPattern = DEFAULT_PATTERN;
    }

    JsonObject ans = new JsonObject();
    ans.addProperty("type", "MAP");
    // count comes from total(), not from the size of the items list.
    ans.addProperty("count", Integer.toString(t.total()));

    JsonArray result = entriesAsJSON(t.getResult(), urlPattern);
    ans.add("items", result);
    return ans;
  }

  private JsonArray entriesAsJSON(List<SearchService.Searchable> docs,
                                  String urlPattern) {
    JsonArray ans = new JsonArray();
    for (SearchService.Searchable doc : docs) {
      JsonObject json = asJson(doc);
      json.addProperty("author", "Example Corp");

      String key = doc.getKey();
      // The split stops at the first ':' or '/', so "prod/topics/a.html" gives source "prod" and
      // path "topics/a.html"; keys are expected to contain one of them.
      String[] parts = key.split("[:/]", 2);
      json.addProperty("source", parts[0]);
      json.addProperty("path", parts[1]);
      // With an empty toc the default pattern yields "prod/topics/a.html" for that key.
      json.addProperty("href", toLink(parts[0], parts[1], "", urlPattern));
      ans.add(json);
    }
    return ans;
  }

  private static JsonObject asJson(SearchService.Searchable doc) {
    JsonObject json = new JsonObject();
    json.addProperty("id", doc.getKey());
    json.addProperty("title", doc.getTitle());

    if (Strings.length(doc.getDescription()) > 0) {
      json.addProperty("desc", doc.getDescription());
    }
    List<String> attrs = new ArrayList<String>();
    attrs.addAll(Constants.DEFAULT_ATTRS);
    attrs.add("modified");
    attrs.add("type");

    for (String attr : attrs) {
      String value = doc.getAttribute(attr);
      // Null and empty values are left out rather than written as empty properties.
      if (value != null && value.length() > 0) {
        json.addProperty(attr, value);
      }
    }

    json.addProperty("score", Float.toString(doc.getScore()));
    return json;
  }

  /**
   * Plain text replacement applied in the order $source, $path, $toc.
   */
  private String toLink(String source, String path, String toc, String urlPattern) {
    return urlPattern.replace("$source", source).replace("$path", path)
          .replace("$toc", toc);
  }

}
