/*
 * Streams a Source to an HTTP response as a JAX-RS body writer. writeTo rejects missing sources
 * and sets caching headers before any bytes go out. Non-DITA resources are copied as stored, and
 * knowledge-center HTML first gets placeholder substitution where applicable. DITA keys are served
 * from prebuilt HTML, or else transformed by toHTML and cached per key and locale.
 * filterOutputStream wraps the output so that the final copy injects head additions. The injected
 * request and response may be null, so the code checks them before use.
 */
package com.ibm.kc.content;

import com.ibm.common.collect.Maps;
import com.ibm.common.core.Function;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.exceptions.KCServerException;
import com.ibm.kc.publish.HtmlTransformer;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.security.SecurityUtils;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;
import com.ibm.kc.toc.TocClassificationHelper;
import com.ibm.kc.utils.Caches.Cache;
import com.ibm.kc.utils.Caches.CacheFactory;
import com.ibm.kc.utils.FilterHTMLHeadOutputStream;
import com.ibm.kc.utils.HTMLHeadUtil;
import com.ibm.kc.utils.MimeTypeHelper;
import com.ibm.kc.utils.Sources.Source;
import com.ibm.kc.utils.Sources.SourceNotFoundException;
import com.ibm.kc.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces("*/*")
public class SourceWriter implements MessageBodyWriter<Source> {

	private static final Logger LOG = LoggerFactory.getLogger(SourceWriter.class);
	/**
	 * Holds HTML produced by toHTML for DITA sources that have no prebuilt HTML, keyed by source
	 * key plus optional locale.
	 */
	private static final Cache CACHE = CacheFactory.get(SourceWriter.class);
	
	/**
	 * Extensions that setCacheHeaders treats as content pages for the max-age choice; compared
	 * against a lowercased extension that includes the dot.
	 */
	public static final Set<String> HTML_FILE_EXTENSIONS = new HashSet<String>();
	
	static {		
		HTML_FILE_EXTENSIONS.add(".html");
		HTML_FILE_EXTENSIONS.add(".htm");
		HTML_FILE_EXTENSIONS.add(".dita");
	}

	/**
	 * Injected per request; the servlet request and response can be null outside a servlet
	 * container, which is why their uses are guarded.
	 */
	@Context
	Request httpRequest;

	@Context
	protected HttpServletResponse response;

	@Context
	protected HttpServletRequest request;
	
	/**
	 * Flags selecting which additions filterOutputStream puts into the HTML head.
	 */
	private enum OutputManipulation {
		DC_META, KC_FRAME, KC_PAGEMAP, KC_CANONICAL
	}

	@Override
	public long getSize(Source t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells the runtime that the length is unknown in advance, so it is not taken
		// from this method.
		return -1;
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Accepts Source and any subclass for every media type, matching the wildcard @Produces.
		return Source.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(final Source t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException, WebApplicationException {

		if(!t.exists()){ // quick pre-check, before writing output.
			throw new SourceNotFoundException();
		}
		
		InputStream in = null;
		final String key = t.getKey();
		// The text before the first colon names the source, e.g. key "prod:dir/a.html" gives
		// "prod".
		String sourcename = key.split(":")[0];
		// Headers must be set before the body is written, so this runs before any stream is
		// copied.
		setCacheHeaders(t);

		if(!key.endsWith(".dita")){
			in = t.openInputStream();
			if(response!=null){
				// The MIME type is derived from the key's name and set on both the JAX-RS header
				// map and the servlet response.
				httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, MimeTypeHelper.get(key));
				response.setContentType(MimeTypeHelper.get(key));
			}
			// Process the response and add the head additions (styles, scripts, metadata) to HTML requests
			if( (key.endsWith("html")  || key.endsWith("htm")) && key.indexOf(":") > 0 && request != null && request.getRequestURL().indexOf("kc_help.html") == -1){// exclude html files which are not from KCs
			  //check if need make substitution in product welcome page
				if(!"kc".equals(sourcename)){
					// Only sources other than "kc" are looked up in the taxonomy to see whether
					// they are product families.
					Map<String,Subject> taxonomyMap = new Taxonomy().fetch();
					Subject sub = taxonomyMap.get(sourcename);
					// Splits at the first '/' or ':', e.g. "fam:generic_product_welcome.html"
					// gives "generic_product_welcome.html"; a key with neither separator gives "".
					String fileName = key.split("[/:]", 2).length>=2 ? key.split("[/:]", 2)[1] : "";
					// Substitution applies only to the generic welcome page of a family subject
					// that has no landing page of its own.
					if(sub != null && sub.isFamily() && "generic_product_welcome.html".equals(fileName) && ProductFamily.getLandingPage(sourcename)== null){
						// The whole page is read into memory as UTF-8, its placeholders are
						// replaced, and the original stream is closed and swapped for the edited
						// bytes.
						String content = IOUtils.toString(in, "UTF-8");
						content = content.replaceAll("\\$\\{Product_name\\}", sub.getName());
						content = content.replaceAll("\\$\\{context_root\\}", request.getContextPath());
						IOUtils.closeQuietly(in);
						in = new ByteArrayInputStream(content.getBytes("UTF-8"));
					}
				}
				// Reassigning out means the copy below writes through the head filter instead of
				// directly.
				out = filterOutputStream(t, in, out, null);
			}
		}
		else {
			// Prebuilt HTML from the repository is preferred, and the on-demand transform is used
			// only when it is absent.
			Source preBuildHtml = new DditaPreBuilder().getHTMLSource(t, Instance.getRepository());
			if(preBuildHtml!=null && preBuildHtml.exists()){
				in = preBuildHtml.openInputStream();
			}else{	
				LOG.debug("Source {} is missed in ddita cache. Fallback.", t.getKey());
				String locale = request!= null? request.getParameter("locale") : null;
				// Fallback code
				String cacheKey  = t.getKey();
				// A locale parameter gives a separate cache entry, e.g. "p:t.dita?de", so
				// localized renderings do not overwrite each other.
				if(locale!=null)
					cacheKey += "?"+locale;
				// The provider runs toHTML only when the cache supplies no entry, and the source's
				// last-modified time is passed along with the key.
				byte[] data = (byte[]) CACHE.get(cacheKey, new com.ibm.common.core.Provider<byte[]>() {
					@Override
					public byte[] get() {
						return toHTML(t);
					}
				}, t.getLastModified());
				if (response!=null) {
					// Only this fallback path sets text/html here; the prebuilt path leaves the
					// content type unchanged.
					response.setContentType("text/html");
				}
				in = new ByteArrayInputStream(data);
			}
			
			// Both DITA paths get the same head additions.
			out = filterOutputStream(t, in, out, null);
		}

		try{
			// Any copy failure is logged with its stack trace and reported as KCServerException;
			// the input is closed in every case, while the output is left to the runtime.
			IOUtils.copy(in, out);
		}
		catch(Exception e){
			LOG.error("An error has occurred while processing the resource: {}\n{}", key, ExceptionUtils.getStackTrace(e));
			throw new KCServerException();
		}
		finally{
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Only keys ending in ".dita" are transformed; any other key, or a transform failure (which is
	 * logged), ends in a 415 response.
	 */
	public static byte[] toHTML(Source t) {
		final String key = t.getKey();
		try {
			if (key.endsWith(".dita")) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				HtmlTransformer ht = new HtmlTransformer(new Function<String, Source>() {
					@Override
					public Source apply(String key) {
						// References are resolved as "source:path" split at the first colon; a key
						// without a colon is logged and resolves to null.
						String[] parts = key.split(":", 2);
						if (parts.length < 2) {
							LOG.error("Invalid key: {}", key);
							return null;
						}
						return new ContentResource().getResource(parts[0], parts[1]);
					}
				});
				ht.transform(t, baos, Maps.create());
				return baos.toByteArray();
			}
		} catch (Exception e) {
			LOG.error("unable to transform to xhtml", e);
		}
		throw new WebApplicationException(Response.Status.UNSUPPORTED_MEDIA_TYPE);
	}

	private OutputStream filterOutputStream(final Source src, InputStream in, final OutputStream out, EnumSet<OutputManipulation> manipulation) throws IOException {
		if (manipulation == null || manipulation.isEmpty()) {
			// A null or empty set defaults to frame assets, DC metadata and page map; the
			// canonical link is added separately.
			manipulation = EnumSet.of(OutputManipulation.KC_FRAME, OutputManipulation.DC_META, OutputManipulation.KC_PAGEMAP);
		}
		if (request != null) {
			String server = request.getServerName();
			String canonical = KCConfig.get(KCProperties.KC_CANONICAL_SERVER);
			// The canonical link is added only when a canonical server is configured and differs,
			// ignoring case, from the server name of the request.
			if (canonical != null && !canonical.equalsIgnoreCase(server)) {
				manipulation.add(OutputManipulation.KC_CANONICAL);
			}
		}
		StringBuilder head = new StringBuilder("\n");
		String key_pieces[] = src.getKey().split("[/:]", 2);
		String kc = key_pieces[0];
		// Turns "prod:dir/a.html" into "prod/dir/a.html", the form used for classification and
		// head helpers.
		String href = kc + "/" + key_pieces[1];
		String locale = request!= null? request.getParameter("locale") : null;
		if(manipulation.contains(OutputManipulation.KC_PAGEMAP) || manipulation.contains(OutputManipulation.DC_META)){
			// The classification is fetched once and shared by the page map and the DC subject.
			Map<String, String> classification = TocClassificationHelper.getClassification(href, Instance.getRepository());
			if(manipulation.contains(OutputManipulation.KC_PAGEMAP) && classification != null && !classification.isEmpty()){
				String pageMap = HTMLHeadUtil.getPageMap(src, kc, href, locale, classification);
				if (Strings.isNotBlank(pageMap)) {
					// The page map is wrapped in an HTML comment inside the head.
					head.append("<!--\n").append(pageMap).append("-->\n");
				}
			}
			if(manipulation.contains(OutputManipulation.DC_META)){
				String dcSubject = getDCSubject(href, classification);
				if (Strings.isNotBlank(dcSubject)) {
					head.append("<meta name='DC.subject' content='").append(dcSubject).append("'/>\n");
				}
			}
		}
		if (manipulation.contains(OutputManipulation.KC_CANONICAL) && request != null) {
			String canonical_link = HTMLHeadUtil.getCanonical(href, locale, request.getServerName());
			if (StringUtils.isNotBlank(canonical_link)) {
				head.append(canonical_link);
			}
		}
		if (manipulation.contains(OutputManipulation.KC_FRAME)) {
			String context_root = "";
			// The context root comes from the request when there is one, otherwise from
			// configuration, so asset links stay rooted correctly either way.
			if(request!=null)
				context_root = request.getContextPath();
			else
				context_root = KCConfig.get(KCProperties.CONTEXT_ROOT);
			head.append("<link rel='stylesheet' type='text/css' href='").append(context_root).append("/js/kc/themes/css/globaltopic.css' />\n");
			head.append("<script type='text/javascript' src='").append(context_root).append("/js/kc/globaltopic.js'></script>\n");
		}

		// The head text is encoded as ASCII, so any character outside ASCII becomes '?' in the
		// injected bytes.
		return new FilterHTMLHeadOutputStream(out, head.toString().getBytes("ASCII"), false);
	}

	/**
	 * Builds a comma-separated subject list from the source name plus the space-separated
	 * "foundin" values, e.g. "prod" with foundin "prod other_v1" gives "prod" and "other" in
	 * HashSet order.
	 */
	private String getDCSubject(String href, Map<String, String> classification) {
		StringBuilder result = new StringBuilder(href.split("/", 2)[0]);
		if(classification!=null){
			if (classification.containsKey("foundin"))
				result.append(" ").append(classification.get("foundin"));
		}
		// Duplicates are removed before the underscore truncation below, so "x_1 x_2" yields "x,
		// x".
		HashSet<String> subjects = new HashSet<String>(Arrays.asList(result.toString().split(" "))); 
		result.setLength(0);
		for(String str:subjects){
			if(Strings.isNotBlank(result.toString()))
				result.append(", ");
			// The test uses indexOf > 0, so a name starting with '_' is kept whole.
			if(str.indexOf('_')>0)
				str = str.substring(0,str.indexOf('_'));
			result.append(str);
		}
		return result.toString(); 
	}

	public void setCacheHeaders(Source source) {
		// Does nothing without both a source and a servlet response.
		if (source != null && response != null) {
			String key = source.getKey();
			String sourcename = key.split(":")[0];
			String path = key.substring(key.indexOf(":") + 1);
			int dot = path.lastIndexOf(".");
			// The extension keeps its dot and is lowercased, e.g. "dir/Page.HTM" gives ".htm"; a
			// path with no dot gives "", which takes the regular-file max age.
			String ext = dot >= 0 ? path.substring(dot).toLowerCase() : "";
			boolean isPrivate = EntitleHelper.isPrivateContent(Instance.getRepository(), sourcename);
			
			CacheControl cache = new CacheControl();
			cache.setMustRevalidate(true);
			cache.setNoTransform(false);

			// Development mode forces max-age 0, whatever the file type.
			if(KCConfig.getAsBoolean(KCProperties.DEVELOPMENT)){
				cache.setMaxAge(0);
			}else{
				if(HTML_FILE_EXTENSIONS.contains(ext)){
					cache.setMaxAge(KCConfig.getAsInt(KCProperties.CONTENT_FILES_CACHE_MAX_AGE));	
				}else{
					cache.setMaxAge(KCConfig.getAsInt(KCProperties.REGULAR_FILES_CACHE_MAX_AGE));
				}
			}
			// Entitled content is marked private so that shared caches do not store it.
			if(isPrivate)
				cache.setPrivate(true);
			//do not publish the headers if the api is set to not set headers
			if(!KCConfig.isEnabled(KCProperties.API_CACHEABLE)){
				SecurityUtils.setRespNoCachePragma(response);
			}
			else
			{
				response.setHeader("Cache-Control", cache.toString());

				long lastModified = source.getLastModified();
				response.setDateHeader(HttpHeaders.LAST_MODIFIED, lastModified);

				String etag = Utils.computeEtag(source);
				response.setHeader(HttpHeaders.ETAG, etag);
			}
		}
	}
}
