/*
 * Writes a Sources.Source as a JAX-RS response body for any media type. writeTo first turns
 * redirect markers, not-modified markers and missing sources into responses thrown as
 * WebApplicationException, then sets caching headers. Plain files are streamed as stored. DITA
 * pages come from the pre-built HTML cache zip, or are transformed on demand and kept in CACHE.
 * HTML output is passed through filterOutputStream, which builds extra head markup (page map,
 * DC.subject, canonical link, stylesheet and script) and wraps the response stream with it. The
 * injected servlet request and response may be null, and every use of them checks for that.
 */
package com.ibm.kc.content;

import com.ibm.common.collect.Maps;
import com.ibm.common.core.Function;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.exceptions.SourceNotFoundExceptionMapper;
import com.ibm.kc.publish.HtmlTransformer;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;
import com.ibm.kc.toc.TocClassificationHelper;
import com.ibm.kc.utils.Caches;
import com.ibm.kc.utils.FilterHTMLHeadOutputStream;
import com.ibm.kc.utils.HTMLHeadUtil;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces("*/*")
public class SourceWriter implements MessageBodyWriter<Sources.Source> {

    private static final Logger          LOG                   = LoggerFactory.getLogger(SourceWriter.class);

    /**
     * Holds HTML bytes transformed from DITA, keyed by source key plus an optional locale suffix;
     * see writeTo.
     */
    private final static Caches.Cache    CACHE                 = Caches.CacheFactory.get(SourceWriter.class);

    /**
     * Extensions that receive the content-file max-age in setCacheHeaders instead of the
     * regular-file max-age; each entry includes its dot and is compared against the lower-cased
     * extension.
     */
    public static final Set<String>      HTML_FILE_EXTENSIONS = new HashSet<String>();
    static {
        HTML_FILE_EXTENSIONS.add(".html");
        HTML_FILE_EXTENSIONS.add(".htm");
        HTML_FILE_EXTENSIONS.add(".dita");
    }
    
    @Context
    Request           httpRequest;

    @Context
    protected HttpServletResponse response;
    @Context
    protected HttpServletRequest  request;

    /**
     * Head additions that filterOutputStream can apply; KC_CANONICAL is only ever added there and
     * is not part of the default set.
     */
    private static enum OutputManipulation {
        DC_META, KC_FRAME, KC_PAGEMAP, KC_CANONICAL
    }

    @Override
    public long getSize(Sources.Source t, Class<?> type,
            Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // Returning -1 tells JAX-RS the length is unknown, since the body may be rewritten or
        // transformed while it is written.
        return -1;
    }

    @Override
    public boolean isWriteable (
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType) {

        // Accepts every Source implementation, including the two marker types handled at the top
        // of writeTo.
        return Sources.Source.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo (
            final Sources.Source t,
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String,Object> httpHeaders,
            OutputStream out) throws IOException, WebApplicationException {

        // The marker types are checked before exists because both report false from exists and
        // would otherwise become a not-found response.
        if (t instanceof RedirectSource)
            throw new WebApplicationException(Response.status(302).header("Location", ((RedirectSource) t).getRedirectURL()).build());
        if (t instanceof NotModifiedSource)
            throw new WebApplicationException(Response.notModified().build());
        if (!t.exists())
            throw new WebApplicationException(new SourceNotFoundExceptionMapper().toResponse(new Sources.SourceNotFoundException()));

        InputStream in = null;

        String key = t.getKey();
        // The product name is the part of the key before its first colon, for example prod for
        // prod:a/b.html.
        String sourcename = key.split(":")[0];
        
        // Cache headers are set before the branch, so raw files and DITA pages get the same
        // Cache-Control, Last-Modified and ETag handling.
        setCacheHeaders(t);
      
        if (! key.endsWith(".dita")) {
            in = t.openInputStream();
            if (response != null) {
                // The content type is guessed from the key and is only set when a servlet response
                // was injected.
                httpHeaders.putSingle("Content-Type", MimeTypeHelper.get(key));
            }
            // Head injection runs only for keys ending in html or htm that have a product before a
            // colon, when a servlet request is present and its URL does not contain kc_help.html;
            // other files are copied unchanged.
            if ((key.endsWith("html") || key.endsWith("htm")) &&  key.indexOf(":") > 0 && request != null && request.getRequestURL().indexOf("kc_help.html") == -1) {
                // Keys under the kc product skip the welcome-page substitution but still get the
                // head filter below.
                if (!"kc".equals(sourcename)) {
                    Map<String, Subject> map = (new Taxonomy()).fetch();
                    Subject subject = map.get(sourcename);
                    //generic page
                    String[] ret = key.split("[/:]", 2);
                    String fileName = ret.length >= 2 ? ret[1] : "";
                    // Only a product family with no landing page of its own gets the generic
                    // welcome page filled in with the family name and the context root.
                    if (subject != null && subject.isFamily() && "generic_product_welcome.html".equals(fileName) &&
                    		ProductFamily.getLandingPage(sourcename) == null) {
                        String text = IOUtils.toString(in, "UTF-8");
                        text = text.replaceAll("\\$\\{Product_name\\}", subject.getName());
                        text = text.replaceAll("\\$\\{context_root\\}", request.getContextPath());
                        // The original stream is closed here because in is replaced by an
                        // in-memory copy of the edited text.
                        IOUtils.closeQuietly(in);
                        in = new ByteArrayInputStream(text.getBytes("UTF-8"));
                    }
                }
                // From here out wraps the response stream; the actual copy happens at the end of
                // writeTo.
                out = filterOutputStream(t, in, out, null);
            }
        } else {
            if(response != null){
                // DITA is always served as text/html, whichever branch below supplies the bytes.
                httpHeaders.putSingle("Content-Type", "text/html");
            }
            // first, check if we have a pre-built html version in the ddita
            // cache
            Sources.Source preBuildHtml = new DditaPreBuilder().getHTMLSource(t,
                    Instance.getRepository());
            // A pre-built page exists only after DditaPreBuilder has converted that product's
            // whole zip.
            if (preBuildHtml != null && preBuildHtml.exists()) {
                in = preBuildHtml.openInputStream();
            } else {
                LOG.debug("Source {} is missed in ddita cache. Fallback.",
                        t.getKey());
                // transform dita to html
                String locale = request != null ? request.getParameter("locale") : null;
                // The locale is appended to the cache key, for example prod:a/b.dita?de, so each
                // locale gets its own entry even though toHTML takes no locale argument.
                String cacheKey = t.getKey();
                if(locale != null){
                    cacheKey = cacheKey + "?" + locale;
                }
               
                // The provider produces the bytes by running toHTML on this source, and the
                // source's last-modified time is passed along with the key.
                byte[] data = CACHE.get(cacheKey, new com.ibm.common.core.Provider<byte[]>(){
                    @Override
                    public byte[] get() {
                        return toHTML(t);
                    }}, t.getLastModified());
                in = new ByteArrayInputStream(data);
                
            }
            // DITA pages always go through the head filter, even when there is no servlet request.
            out = filterOutputStream(t, in, out, null);
        }

        try {
            // in is always closed here; out is not closed by this method.
            StreamUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    // Transforms a dita source to html bytes.
    public static byte[] toHTML(Sources.Source t)
    {
        // Only keys ending in .dita are transformed; any other key, or any failure during the
        // transform (which is logged), ends in a 415 Unsupported Media Type exception.
        String key = t.getKey();

        try {
            if(key.endsWith(".dita")){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The resolver lets the transformer load sources referenced by key: prod:a/b.dita
                // is split once into prod and a/b.dita and looked up through ContentResource,
                // while a key with no colon is logged and gives null.
                HtmlTransformer ht = new HtmlTransformer(new Function<String, Sources.Source>() {
                    @Override
                    public Sources.Source apply(String key) {
                        String [] parts = key.split(":", 2);
                        if(parts.length < 2){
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
            LOG.error("unable to transform to xhtml",e);
        }
        throw new WebApplicationException(Response.Status.UNSUPPORTED_MEDIA_TYPE);
    }

    private OutputStream filterOutputStream (
            Sources.Source src,
            InputStream in, OutputStream out,
            EnumSet<OutputManipulation> manipulation) throws IOException {

        // Callers pass null, which selects the default set KC_FRAME, DC_META and KC_PAGEMAP;
        // EnumSet.of builds a new mutable set, so adding KC_CANONICAL below changes no shared
        // value.
        if(manipulation == null || manipulation.isEmpty()){
            manipulation = EnumSet.of(OutputManipulation.KC_FRAME, OutputManipulation.DC_META, OutputManipulation.KC_PAGEMAP);
        }

        // Requests served by a server other than the canonical one get a canonical link
        if(null != request){
        	 // A canonical link is added only when a canonical server is configured and differs,
        	 // ignoring case, from the server name in the request.
        	 String server =  request.getServerName();
        	 String canonical = KCConfig.get(KCProperties.KC_CANONICAL_SERVER);   
        	 if(null != canonical && !canonical.equalsIgnoreCase(server)){
        		 manipulation.add(OutputManipulation.KC_CANONICAL);
             }
        }
        StringBuilder head = new StringBuilder("\n");

        // Splits at the first slash or colon: prod:dir/a.html gives key prod and href
        // prod/dir/a.html, the form the classification and head helpers take.
        String[] ret = src.getKey().split("[/:]", 2);
        String key =  ret[0] ;
        String href = key + "/" + ret[1];
        
        String localeParam = request != null ? request.getParameter("locale") : null;
        
        if (manipulation.contains(OutputManipulation.KC_PAGEMAP) || manipulation.contains(OutputManipulation.DC_META)) {
            // The classification is looked up once and shared by the page map and the DC.subject
            // steps.
            Map<String, String> classification = TocClassificationHelper.getClassification(href, Instance.getRepository());
            if (manipulation.contains(OutputManipulation.KC_PAGEMAP) && null != classification && !classification.isEmpty())
            {
                
                String pageMap = HTMLHeadUtil.getPageMap(src, key, href, localeParam, classification);
                if (Strings.isNotBlank(pageMap)) {
                    // The page map is wrapped in an HTML comment, so it appears in the page source
                    // but is not displayed.
                    head.append("<!--\n")
                        .append(pageMap)
                        .append("-->\n");
                }
            }

            if (manipulation.contains(OutputManipulation.DC_META)) {
                String dcSubject = getDCSubject(href, classification);
                if (Strings.isNotBlank(dcSubject)) {
                    head.append("<meta name='DC.subject' content='")
                        .append(dcSubject)
                        .append("'/>\n");
                }
            }
        }
        
        if(manipulation.contains(OutputManipulation.KC_CANONICAL) && null != request){
            String canonical = HTMLHeadUtil.getCanonical(href, localeParam, request.getServerName());
            if (StringUtils.isNotBlank(canonical)) {
                head.append(canonical);
            }
        }
        
        if (manipulation.contains(OutputManipulation.KC_FRAME)) {
            // Asset links use the request's context path, or the configured context root when
            // there is no request; with context path /kc the script link becomes
            // /kc/js/kc/globaltopic.js.
            String contextPath = "";
            if(request != null){
                contextPath = request.getContextPath();
            }else{
                contextPath = KCConfig.get(KCProperties.CONTEXT_ROOT);
            }
            
            head.append("<link rel='stylesheet' type='text/css' href='").append(contextPath).append("/js/kc/themes/css/globaltopic.css' />\n");
            head.append("<script type='text/javascript' src='").append(contextPath).append("/js/kc/globaltopic.js'></script>\n");
        }
        
        
           
        // The collected head text is encoded as ASCII bytes and handed to
        // FilterHTMLHeadOutputStream, which wraps the original output stream.
        return new FilterHTMLHeadOutputStream(out, head.toString().getBytes("ASCII"),false);
    }
    

    /**
     * Build the DC.subject from the first segment of the href plus the
     * "foundin" classification, if any. Duplicated subjects are removed and
     * each subject is cut at its first underscore.
     *
     * @return string of comma separated DC subjects
     */
    private String getDCSubject(String href, Map<String,String> classification)
    {
        StringBuilder result;

        // The first href segment is the product; for href prod_a/x.html with foundin v1_b prod_a,
        // the words are prod_a, v1_b and prod_a.
        String hrefSubject = href.split("/", 2)[0];
        result = new StringBuilder(hrefSubject);

        if (null != classification && classification.containsKey("foundin")) {
            result.append(" ").append(classification.get("foundin"));
        }

        // Duplicates are removed before the underscore cut, so the example set is prod_a and v1_b;
        // distinct words such as prod_a and prod_b would both come out as prod. HashSet order is
        // not fixed, so the output order varies.
        HashSet<String> subjects = new HashSet<>(Arrays.asList(result.toString().split(" ")));
        result.setLength(0);
        for (String subject : subjects) {
            // A comma separator goes before every subject except the first one written.
            if (Strings.isNotBlank(result.toString())) {
                result.append(", ");
            }

            // The cut applies only when the underscore is past position 0: prod_a becomes prod,
            // while _x stays _x.
            if (subject.indexOf('_') > 0) {
                subject = subject.substring(0, subject.indexOf('_'));
            }
            result.append(subject);
        }
        return result.toString();
    }

    public void setCacheHeaders(Sources.Source source) {
        // set response header
        if (source != null && response != null) {
            String key = source.getKey();
            String sourcename = key.split(":")[0];
            // For prod:a/Page.HTML the path is a/Page.HTML and the extension .html, which gets the
            // content-file max-age; a path without a dot has no extension and gets the
            // regular-file max-age.
            String path = key.substring(key.indexOf(":") + 1);
            int dot = path.lastIndexOf(".");
            String fileExt = dot >= 0 ? path.substring(dot).toLowerCase() : "";
            boolean isPrivate = EntitleHelper.isPrivateContent(Instance.getRepository(), sourcename);

            CacheControl cacheControl = new CacheControl();

            // -set the default values that are not configurable
            cacheControl.setMustRevalidate(true);
            cacheControl.setNoTransform(false);

            // -set the configurable max-age
            if (KCConfig.getAsBoolean(KCProperties.DEVELOPMENT)) {
                // Development mode sets max-age 0 for every file, ahead of the extension check.
                cacheControl.setMaxAge(0);
            } else if (HTML_FILE_EXTENSIONS.contains(fileExt)) {
                cacheControl.setMaxAge(KCConfig.getAsInt(KCProperties.CONTENT_FILES_CACHE_MAX_AGE));
            } else {
                cacheControl.setMaxAge(KCConfig.getAsInt(KCProperties.REGULAR_FILES_CACHE_MAX_AGE));
            }
            // Content for entitled products is marked private, so shared caches must not store it.
            if (isPrivate)
                cacheControl.setPrivate(true);
            response.setHeader("Cache-Control", cacheControl.toString());

            // Add "Last-Modified" header so that client is able to do a IF_MODIFIED_SINCE
            long lastModified = source.getLastModified();
            // Last-Modified comes from the source; the marker types, which report 0, never reach
            // this call from writeTo because they are thrown earlier.
            response.setDateHeader("Last-Modified", lastModified);

            // Also add "ETag" header calculated against source key
            String etag = DigestUtils.md5Hex(source.getKey());
            response.setHeader("ETag", etag);
        }
    }
}
