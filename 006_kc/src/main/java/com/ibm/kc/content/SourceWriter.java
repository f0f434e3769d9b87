/*
 * Streams a Sources.Source as a JAX-RS response body and picks one of three paths from its key.
 * Keys not ending in .dita are copied as they are, with a MIME type taken from the key. HTML pages
 * reached outside kc_help.html instead get a DC.subject meta tag and the global topic stylesheet
 * injected. For a family welcome page, placeholders are filled in first. A .dita key is served
 * from build-time HTML when that exists; otherwise toHTML transforms it and the bytes are kept in
 * a shared cache. Private sources get no-cache response headers before any of these paths run.
 */
package com.ibm.kc.content;

import com.ibm.common.collect.Maps;
import com.ibm.common.core.Function;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.publish.HtmlTransformer;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.security.SecurityUtils;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;
import com.ibm.kc.toc.TocClassificationHelper;
import com.ibm.kc.utils.Caches;
import com.ibm.kc.utils.FilterHTMLHeadOutputStream;
import com.ibm.kc.utils.MimeTypeHelper;
import com.ibm.kc.utils.Sources;
import com.ibm.kc.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces("*/*")
public class SourceWriter implements MessageBodyWriter<Sources.Source> {

  /** Logger */
  private static final Logger LOG = LoggerFactory.getLogger(SourceWriter.class);
  /**
   * Shared by all requests and holds transformed DITA bytes; each lookup also passes the source's
   * last-modified time.
   */
  private static final Caches.Cache CACHE = Caches.CacheFactory.get(SourceWriter.class);
  @Context Request httpRequest;
  /**
   * Injected per request; writeTo checks response and request for null before most uses, and
   * injectHTML is reached only when request is non-null.
   */
  @Context private HttpServletResponse response;
  @Context private HttpServletRequest request;

  @Override
  public long getSize(Sources.Source t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Returning -1 tells the JAX-RS runtime the length is unknown, so it is not computed ahead of
    // writing.
    return -1;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Accepts Source and any subtype, whatever the media type.
    return Sources.Source.class.isAssignableFrom(type);
  }

  @Override
  public void writeTo(
      final Sources.Source t, Class<?> type, Type genericType, Annotation[] annotations,
      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
      throws IOException, WebApplicationException {
    
    // SourceNotFoundExceptionMapper turns this exception into a 404.
    if (t.exists() == false) {
      throw new Sources.SourceNotFoundException();
    }

    // Disable response caching for private sources
    String key = t.getKey();
    // Keys have the form "source:path", so "mydoc:topics/a.html" gives "mydoc"; a key with no
    // colon yields the whole key.
    String sourcename = key.split(":")[0];
    if (EntitleHelper.isPrivateContent(Instance.getRepository(), sourcename)) {
      SecurityUtils.setRespNoCache(response);
    }

    if (!key.endsWith(".dita")) {
      if (response != null) {
        response.setContentType(MimeTypeHelper.get(key));
      }

      // Both html and htm endings qualify. A colon after position 0 guarantees injectHTML's split
      // gives two parts. Pages requested through a URL containing kc_help.html are copied without
      // injection.
      if((key.endsWith("html") || key.endsWith("htm"))  && key.indexOf(":") > 0 && request!= null && request.getRequestURL().indexOf("kc_help.html") == -1){    	  
    	  InputStream in = t.openInputStream();    	  
    	  try {
    	    // The "kc" source never gets placeholder substitution, but it still gets injection.
    	    if(!"kc".equals(sourcename)){
    	        Taxonomy tax = new Taxonomy();
    	        Map<String,Subject> map = tax.fetch();
    	        Subject subject = map.get(sourcename);
    	        // Splits at the first '/' or ':', so "fam:generic_product_welcome.html" yields
    	        // fileName "generic_product_welcome.html"; with no separator fileName stays empty.
    	        String[] parts = key.split("[/:]", 2);
    	        String fileName = parts.length >= 2 ? parts[1] : ""; 
    	        // Substitution applies only to a family subject's generic welcome page when that
    	        // family has no landing page of its own.
    	        if(subject!=null && subject.isFamily() && "generic_product_welcome.html".equals(fileName) && ProductFamily.getLandingPage(sourcename)==null){
    	            // The whole page is read into memory as UTF-8 before ${Product_name} and
    	            // ${context_root} are replaced.
    	            String htmlContent = IOUtils.toString(in, "UTF-8");
    	            htmlContent = htmlContent.replaceAll("\\$\\{Product_name\\}", subject.getName());
    	            htmlContent = htmlContent.replaceAll("\\$\\{context_root\\}", request.getContextPath());
    	            // The original stream is closed and replaced by a byte stream of the edited
    	            // text, so the finally block closes the replacement.
    	            IOUtils.closeQuietly(in);
    	            in = new ByteArrayInputStream(htmlContent.getBytes("UTF-8"));   	          
    	        }
    	    }
    	    injectHTML(t, in, entityStream);	      
    	  } finally {
    	    IOUtils.closeQuietly(in);
    	  }
      } else {
        InputStream in = t.openInputStream();
        try {
          StreamUtils.copy(in, entityStream);
        } finally {
          IOUtils.closeQuietly(in);
        }
      }
    } else {
      // DditaPreBuilder looks up HTML generated at build time for this DITA source.
      Sources.Source preBuildHtml = 
          new DditaPreBuilder().getHTMLSource(t, Instance.getRepository());
      if (preBuildHtml != null && preBuildHtml.exists()) {
          InputStream in = preBuildHtml.openInputStream();
          try {
            StreamUtils.copy(in, entityStream);
          } finally {
            IOUtils.closeQuietly(in);
          }
      }else{//if the file is not generated during build then lets fallback
  	      LOG.debug("Source {} is missed in ddita cache. Fallback.", t.getKey());
  	      // The locale request parameter becomes part of the cache key, e.g. "src:a.dita?de",
  	      // giving each locale value its own entry.
  	      String locale = request != null ? request.getParameter("locale") : null;
  	      String cacheKey = t.getKey();
  	      if (locale != null) {
  	        cacheKey += "?" + locale;
  	      }
  	      // The provider runs toHTML only when the cache asks for a value; t is final so the
  	      // anonymous class can capture it.
  	      byte[] data = CACHE.get(cacheKey, new com.ibm.common.core.Provider<byte[]>() {
  	        @Override
  	        public byte[] get() {
  	          return toHTML(t);
  	        }
  	      }, t.getLastModified());
  	      if (response != null) {
  	        response.setContentType("text/html");
  	      }
  	      ByteArrayInputStream in = new ByteArrayInputStream(data);
  	      try {
  	        StreamUtils.copy(in, entityStream);
  	      } finally {
  	        IOUtils.closeQuietly(in);
  	      }
      }
    }
  }

  /**
   * Transforms a .dita source to HTML bytes with HtmlTransformer. References of the form
   * "source:path" are resolved through ContentResource; a reference with no colon is logged and
   * resolves to null. Any other key, and any exception during the transform, ends in a 415
   * WebApplicationException.
   */
  public static byte[] toHTML(Sources.Source t) {
    String key = t.getKey();
    try {
      if (key.endsWith(".dita")) {
      	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HtmlTransformer ht = new HtmlTransformer(new Function<String, Sources.Source>() {
          @Override
          public Sources.Source apply(String key) {
          String[] parts = key.split(":", 2);
          if (parts.length < 2) {
            LOG.error("Invalid key: {}", key);
            return null;
          }
          return new ContentResource().getResource(parts[0], parts[1]);
          }
        });
        // Runs the transform with an empty parameter map.
        ht.transform(t, baos, Maps.<String, String> create());
        
        return baos.toByteArray();
      }
    } catch (Exception e) {
      LOG.error("unable to transform to xhtml", e);
    }
    throw new WebApplicationException(Response.Status.UNSUPPORTED_MEDIA_TYPE);
  }

  private void injectHTML(Sources.Source src, InputStream in, OutputStream out) throws IOException {
    // A Cache-Control header that is already set, such as the no-cache header for private sources,
    // is kept. Otherwise the page may be cached for 14 days, 1,209,600 seconds.
    if ( ! this.response.containsHeader("Cache-Control") ){
      CacheControl cc = new CacheControl();
      cc.setMaxAge(14 * 24 * 60 * 60); // 14 days
      this.response.addHeader("Cache-Control", cc.toString());
    }

    StringBuilder script = new StringBuilder();
    
    // add DC.subject meta and global topic stylesheet
    String[] parts = src.getKey().split("[/:]", 2);
    // Example: "src:dir/a.html" splits into "src" and "dir/a.html", giving href "src/dir/a.html".
    String href = parts[0] + "/" + parts[1];
    String dcSubject = getDCSubject(href);
    if (Strings.isNotBlank(dcSubject)) {
      script.append("<meta name='DC.subject' content='")
            .append(dcSubject)
            .append("'/>\n");
    }
    script.append("<link rel='stylesheet' type='text/css' href='")
            .append(request.getContextPath())
            .append("/js/kc/themes/css/globaltopic.css' />");
    
    // The meta and link markup is built from the source name, its classification and the context
    // path, and is handed to the filter as ASCII bytes.
    FilterHTMLHeadOutputStream stream = new FilterHTMLHeadOutputStream(out,
          script.toString().getBytes("ASCII"), false);
    try {
      StreamUtils.copy(in, stream);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Builds a comma-separated subject list from the source name plus the space-separated "foundin"
   * classification values. Duplicates are removed through a HashSet before stripping, so output
   * order is unspecified, and values that differ only after '_' can each appear. Example: href
   * "prod_1.0/x.html" with foundin "prod_1.0 other_2" gives the set {prod_1.0, other_2} and the
   * output "prod, other" in either order.
   */
  private String getDCSubject(String href) {
    // Subjects from classification parameters
    StringBuilder result = new StringBuilder(href.split("/", 2)[0]);
    Map<String,String> classification =
         TocClassificationHelper.getClassification(href, Instance.getRepository());
    if (classification != null && classification.containsKey("foundin")) {
      result.append(" ")
            .append(classification.get("foundin"));
    }

    // Remove any duplicate subjects and reset
    HashSet<String> subjects =
        new HashSet<String>(Arrays.asList(result.toString().split(" ")));
    result.setLength(0);

    // strip anything from the first '_' on, and comma separate
    for (String str : subjects) {
      // A comma goes before every entry except the first.
      if (Strings.isNotBlank(result.toString())) {
        result.append(", ");
      }
      // An '_' at index 0 is left in place, so "_x" stays whole.
      if (str.indexOf('_') > 0) {
         str = str.substring(0, str.indexOf('_'));
      }
      result.append(str);
    }
    return result.toString();
  }
}
