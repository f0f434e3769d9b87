/*
 * Writes a List<Toc> as a JSON object for the client. The object holds "identifier"/"label"
 * metadata and, for tocpath requests, a "containmentForId" that names the entry the requested page
 * sits under. It can also hold product-landing fields for a family, a "parents" array, and then
 * nested "items". writeTo (with the live request) and convert (without one) both go through
 * internalWriteTo. The request URL and its "cp" and "locale" parameters choose the product, the
 * context path and the DiskHash zone. Ids are suffixed through one map per call, so a given id
 * gets the same suffixed value everywhere in one response.
 */
package com.ibm.kc.toc;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.content.Repository;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;
import com.ibm.kc.utils.DiskHash;
import com.ibm.kc.utils.Locales;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Produces({"application/json"})
public class TocWriter implements MessageBodyWriter<List<Toc>> {
   private static final Logger LOG = LoggerFactory.getLogger(TocWriter.class);
   // In ".../api/toc/tocpath/prod/a/b.html", group 1 is "tocpath", group 2 is "prod/a/b.html" and
   // group 3 is the product "prod".
   private static final Pattern TOC_SERVICE_URL = Pattern.compile(".*/api/toc/(fragment|tocpath|tocpathById)/(([^/]+)/(.*))");
   private static final String ENCODING = "UTF-8";
   // Shared by all requests, and used to check zones and look up context paths.
   private static final DiskHash HASH = new DiskHash();
   
   @Context
   private HttpServletRequest request;

   @Context
   private HttpServletResponse response;

   // Accepts only a List whose declared type argument is exactly Toc, so a raw List is refused.
   public boolean isWriteable(Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
      if (!List.class.isAssignableFrom(clazz)) {
         return false;
      }
      if (type instanceof ParameterizedType) {
         Type t = ((ParameterizedType) type).getActualTypeArguments()[0];
         if (t.equals(Toc.class)) {
            return true;
         }
      }
      return false;
   }

   public long getSize(List<Toc> t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
      // -1 tells JAX-RS that the length is unknown ahead of time.
      return -1;
   }

   public void writeTo(List<Toc> t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
      if (this.response != null){
         this.response.setContentType("application/json; charset=UTF-8");
      }
      // Writes in UTF-8 to match the declared charset.
      JsonWriter writer = new JsonWriter((new OutputStreamWriter(entityStream, "UTF-8")));
      try {
         internalWriteTo(writer, t, this.request, null);
         writer.flush();
      } catch(Exception e) {
         LOG.error("An eror has occurred while serializing TOC",e);
         throw new WebApplicationException(e);
      }
   }
   
   // Serialises to a string and then re-parses it into a JsonElement. Because the request is null,
   // no containment or parent chain is written. The optional serializer adds fields to each entry.
   public static JsonElement convert(List<Toc> t, ITocAdditionalPropertySerializer additionalSerializer) throws IOException{
      StringWriter sw = new StringWriter();
      JsonWriter writer =new JsonWriter(sw);
      internalWriteTo(writer, t, null, additionalSerializer);
      return new JsonParser().parse(sw.toString());
   }

   public static void internalWriteTo(JsonWriter writer, List<Toc> t,HttpServletRequest request, ITocAdditionalPropertySerializer additionalSerializer) throws IOException {
      writer.beginObject();
      writer.name("identifier").value("id");
      writer.name("label").value("title");
      // Memoises the suffixed ids, so "containmentForId" carries the same value as the matching
      // item's "id".
      Map<String, String> randomTocIds = new HashMap<String, String>();
      // Determine if we should serialize a product family
      boolean isProductFamily = false;
      // A family is detected only when there is exactly one top entry and its id is a family
      // subject in the taxonomy.
      if(t.size() == 1) {
         Toc tmpToc = t.get(0);
         Taxonomy taxonomy = new Taxonomy();
         Subject subject = taxonomy.fetch().get(tmpToc.id);
         if(subject != null && subject.isFamily()) {
            isProductFamily = true;
         }
      }

      // Parse so we can determine the path used and product slug
      //Find the product in the url in case the url is a tocpath
      String csName="";
      boolean isTocPath = false;
      boolean isCrossSource = false;
      Locale l = Locales.NO_LOCALE;
      String href =null;

      if (request!=null){
         String url = request.getRequestURL().toString();
         // Decodes the URL so that escaped characters in the path still match TOC_SERVICE_URL.
         url = URLDecoder.decode(url, "UTF-8");
         String locale = request.getParameter("locale");
         l = Locales.of(locale);
         Matcher m = TOC_SERVICE_URL.matcher(url);
         if (m.find()) {
            csName = m.group(3);
            if (m.group(1).equals("tocpath")) {
               isTocPath = true;
               href = m.group(2);
               String cp = request.getParameter("cp");
               String path = null;

               // With no "cp", the context path is tried for the locale and then for each fallback
               // until it is found or NO_LOCALE is reached. l is left at the last locale tried,
               // and that locale drives the zone and the parent chain below.
               if (Strings.isBlank((cp))) {
                  do {
                     path = TocPath.getContextPath(csName, href, l);
                     if (path != null || Locales.NO_LOCALE.equals(l) || l == null)
                           break;

                     l = Locales.fallback(l);
                  } while (path == null && !Locales.NO_LOCALE.equals(l));
               }
               else {
                  // A "cp" with no slash names a product. For cp "b" and href "a/x.html", the
                  // tries are ("b","b/x.html"), then ("b","a/x.html"), then ("a","a/x.html"). A
                  // hit only on the last try marks the result as cross-source.
                  if (cp.split("/").length <= 1) {
                     csName = cp;
                     String[] parts = href.split("/", 2);
                     if (parts.length > 1) {
                        String newHref = csName + "/" + parts[1];
                        path = TocPath.getContextPath(csName, newHref, l);
                     }
                     if (path == null) {
                        path = TocPath.getContextPath(csName, href, l);
                     }
                     if (path == null && href.contains("/")) {
                        csName = href.split("/")[0];
                        path = TocPath.getContextPath (csName, href, l);
                        if (path != null)
                              isCrossSource = true;
                     }
                  }
                  else {
                     // A "cp" such as "prod/0-2-1" carries the numeric path in its second segment.
                     // It is recomputed from the href when it doesn't address an entry of t.
                     path = cp.split("/")[1];
                     if (!TocPath.isValidTargetID(t, path))
                        path = TocPath.getContextPath(csName, href,l);
                  }
               }
               if(!Strings.isBlank(path)){
                  // Converts the dash-separated numeric path into the id of the entry it points
                  // at.
                  String id = getTargetID(t, path);
                  writer.name("containmentForId").value(appendRandomTocId(id, randomTocIds));
               }else {
                  // We don't have a path, we need to trim the hierarchy
                  if(isProductFamily && !href.equals(csName + "/" +  ProductFamily.getWelcomePage(csName))) {
                     writer.name("containmentForId").value(appendRandomTocId(t.get(0).id, randomTocIds));
                  }
               }
            } else if (m.group(1).equals("tocpathById")) {
               isTocPath = true;
               // For tocpathById, the last segment of the path, with its random id removed, is the
               // numeric path.
               String path = TocUtils.removeRandomId(StringUtils.substringAfterLast(m.group(2), "/"));
               String id = getTargetID(t, path);
               writer.name("containmentForId").value(appendRandomTocId(id, randomTocIds));
            }
         }
      } else if(t.size() > 0) {
         Toc toc = t.get(0);
         // Without a request, the product is the first segment of the first entry's id. It stays
         // "" when t is empty.
         csName = toc.id.split("/",2)[0];
      }
      // Outside a tocpath request, a family's root fields are written at the top level. In both
      // cases the items written are the root's children.
      if(isProductFamily) {
         if(!isTocPath) {
            writer.name("id").value(appendRandomTocId(t.get(0).id, randomTocIds));
            if(t.get(0).href != null) {
               writer.name("href").value(Locales.deLocaled(t.get(0).href));
            }
            writer.name("title").value(t.get(0).title);
            writer.name("isProductLanding").value(true);
         }
         t = t.get(0).items;
      }
      if(isTocPath) {
         String cp = request!=null ? request.getParameter("cp"):null;
         // The product key is the part of "cp" before its first slash, or the whole of "cp" when
         // it has none.
         String refProductKey = cp!=null&&cp.contains("/")?cp.substring(0,cp.indexOf("/")):cp;
         // When "cp" names a different product, the parent chain follows that product, unless the
         // path was found cross-source, in which case it follows csName.
         if(!Strings.isBlank(cp)&&!refProductKey.equals(csName)){
             if(isCrossSource)
                addParentChain(csName, writer, href, l);
             else
                addParentChain(refProductKey, writer,href, l);
         }
         else
             addParentChain(csName, writer, href, l);
      }
      // The zone is csName for NO_LOCALE or Locale.US, and otherwise "csName.locale". When that
      // zone is missing, each fallback locale is tried in turn. Reaching NO_LOCALE or US resets
      // the zone to plain csName.
      String key = csName;
      // Select the zone for the locale, falling back until an existing zone is found
      if (!l.equals(Locales.NO_LOCALE) && !l.equals(Locale.US)){
         key = key+"."+l;
         Locale tmpLocale = l;
         while(!HASH.existsZone(key)) {
            tmpLocale = Locales.fallback(tmpLocale);
            if (Locales.NO_LOCALE.equals(tmpLocale) || tmpLocale.equals(Locale.US)) {
                   key = csName;
                   break;
            }
            key = csName+"."+tmpLocale.toString();
         }
      }
      serialize(t, writer,csName,key,additionalSerializer, request,randomTocIds);
      writer.endObject();
   }
   
   private static void addParentChain(String csName, JsonWriter writer, String requestHref, Locale l) throws IOException {
      // Writes nothing at all, not even "parents", when the product is not in the taxonomy.
      Map<String, Subject> subjects = new Taxonomy().fetch();
      Subject product = subjects.get(csName);
      if (product==null)
         return;

      Repository repo = Instance.getRepository();

      boolean isProductFamily = product.isFamily();
      writer.name("parents").beginArray();
      // Walks up the subject's parents breadth-first, writes the first family it reaches as a
      // landing parent, and stops. A product that is itself a family is written directly.
      Queue<Subject> q = new LinkedList<Subject>();
      q.offer(product);
      while (!q.isEmpty()) {
         Subject s = q.poll();
         if ( s.isFamily() ) {
            writer.beginObject();
            writer.name("id").value(s.getId());
            writer.name("href").value(Locales.deLocaled(s.getId()+'/'
                     +ProductFamily.getWelcomePage(s.getId())));
            writer.name("title").value(s.getName());
            writer.name("isParent").value(true);
            writer.name("isProductLanding").value(true);
            writer.endObject();
            break;
         }
         else {
            for (Subject p : s.getParents())
               q.offer(p);
         }
      }

      // Add the 'show all contents' entry or the product entry
      Boolean isFamilyLink = isProductFamily ? TocPath.isFamilyLink(Instance.getRepository(), csName, requestHref, l):false;
      if (!isProductFamily || !isFamilyLink) {
         writer.beginObject();
         // A family whose request is not a family link gets a "show all contents" entry when the
         // repository has "csName:toc". Its href comes from the first item of
         // "product/toc/all/toc".
         if(isProductFamily && !isFamilyLink && repo.get(csName+":toc") != null) {
            writer.name("id").value(product.getId() + "/toc/all");
            String title = FamilyTocBuilder.getShowAllContents(repo, csName, Locales.NO_LOCALE).title;
            writer.name("title").value(title);
            List<Toc> root = new TocFragment(repo, product.getId() + "/toc/all/toc").items();
            if (root!=null&&root.size()>0){
               String href = root.get(0).href;
               if (Strings.isNotBlank(href))
                  writer.name("href").value(href);
            }
         } else {
            // Otherwise a plain product entry is written, with its href taken from the first item
            // of the "product/toc/" fragment.
            writer.name("id").value(product.getId());
            List<Toc> root = new TocFragment(repo, product.getId() + "/toc/").items();
            if (root!=null&&root.size()>0){
               String href = root.get(0).href;
               if (Strings.isNotBlank(href))
                  writer.name("href").value(href);
            }
            writer.name("title").value(product.getName());
         }
         writer.name("isParent").value(true);
         writer.endObject();
      }

      writer.endArray();
   }

   // Walks "2-0-3" as t[2].items[0].items[3] and returns that entry's id. An index past the end is
   // skipped, so the walk stops at the deepest entry it can reach. An out-of-range first index or
   // a non-numeric part is logged and yields "".
   private static String getTargetID(List<Toc> t, String targetPath) {
      String id = "";
      String[] pathArray = targetPath.split("-");
      try {
         if(t != null && t.size() > Integer.parseInt(pathArray[0])) {
            Toc toc = t.get(Integer.parseInt(pathArray[0]));
            for(int i = 1; i < pathArray.length; i++) {
               int index = Integer.parseInt(pathArray[i]);
               if(toc.items != null && toc.items.size() > index) {
                  toc = toc.items.get(index);
               }
            }
            id = toc.id;
         } else {
            LOG.error("Invalid context path: {}", targetPath);
         }
      } catch(NumberFormatException e) {
         LOG.error("Error occurs during numeric path transform -- {}", targetPath);
      }
      return id;
   }

   private static void serialize(List<Toc> tocs,
                                 JsonWriter writer, String csName,
                                 String zone,
                                 ITocAdditionalPropertySerializer additionalSerializer,
                                 HttpServletRequest request,
                                 Map<String, String> randomTocIds) throws IOException {
      writer.name("items").beginArray();
      for(Toc toc : tocs) {
         // Leaves out, after logging, any entry with no href, no children and neither the stub nor
         // the parent flag.
         if( (toc.href==null || toc.href.trim().length()==0) && (toc.items==null || toc.items.size()==0) && !toc.isStub && !toc.isParent) {
            LOG.error("Missing href or children! product: {} , toc.id: {} ",  csName, toc.id);
            continue;
         }
         writer.beginObject();
         writer.name("id").value(appendRandomTocId(toc.id, randomTocIds));
         if(!StringUtils.isBlank(toc.href)) {

            String href = Locales.deLocaled(toc.href);
            // Relative hrefs are normalised with forward slashes. commons-io returns null when
            // ".." segments climb above the root, and that case is written as "".
            if(href != null && !href.contains("://")) {
               href = FilenameUtils.normalize(href, true);
               if(href == null) {
                  LOG.error("This TOC href was normalized to null: {}", toc.href);
                  href = "";
               }
            }
            writer.name("href").value(href);
            String cp = request!=null ? request.getParameter("cp"):null;
            String refProductKey = cp!=null&&cp.contains("/") ? cp.substring(0,cp.indexOf("/")) : cp;
             // When "cp" points at another product, the context path is looked up in that
             // product's locale zone. The lookup is by toc id when the href is marked "REUSED"
             // there, and otherwise by href.
             if(!Strings.isBlank(cp)&&!refProductKey.equals(csName)){
                String locale = request != null ? request.getParameter("locale") : null;
                Locale l = locale==null?Locales.NO_LOCALE:Locales.of(locale);
                String refZone =!Strings.isBlank(l.toString()) && !l.equals(Locale.US)?refProductKey+"."+l:refProductKey;
                if(HASH.get(refZone, href + "REUSED") != null) {
                   cp = HASH.get(refZone, toc.id);
                } else {
                   cp = HASH.get(refZone, href);
                }
                if( !Strings.isBlank(cp))
                    writer.name("contextPath").value(refProductKey+"/"+cp);
             }else if(HASH.get(zone, href + "REUSED") != null) {
               cp = HASH.get(zone, toc.id);
               if(!Strings.isBlank(cp)){
                  writer.name("contextPath").value(csName + "/" + cp);
               }
            }
             else if(href.contains("/")) {
                 String productKeyOfHref =  href.substring(0, href.indexOf("/"));
                 if(!productKeyOfHref.equals(csName)) {
                    cp = HASH.get(zone, href);
                    if(!Strings.isBlank(cp)){
                       writer.name("contextPath").value(csName+"/" + cp);
                    }
                 }
              }
         }
         writer.name("title").value(toc.title);
         if(toc.isStub) {
            writer.name("isStub").value(true);
         }
         if(toc.isParent) {
            writer.name("isParent").value(true);
         }
         if(toc.items != null && toc.items.size()>0) {
            // Children are written with the same zone and id map, so suffixes stay consistent all
            // the way down the tree.
            serialize(toc.items, writer, csName, zone,additionalSerializer, request,  randomTocIds);
         }
         // Extra properties are written after "items" and before the entry's object closes.
         if (additionalSerializer!=null)
            additionalSerializer.serializeAdditionalProperties(toc, writer);
         writer.endObject();
      }
      writer.endArray();
   }

   /**
    * Find and build Toc model based on the guessing path
    *
    * @param href location
    * @param cp guessed product key + '/' + guessed context path, sample http://kc.example/api/toc/tocpath/{filePath}?cp={productkey}/{threeTypeNumberPath}
    * @param l desired Locale
    * @return single toc model if possible, otherwise is <i>null</i>
    */
   public static Toc findToc(String href, String cp, Locale l) {
      Toc t = null;
      // Resolves the page's numeric context path to an id and loads that entry as a fragment root.
      // The result stays null when no id is found.
      TocPath tocPath = new TocPath(Instance.getRepository(), href, l, cp);
      List<Toc> tocs = tocPath.getToc();
      String path = tocPath.getContextPath();
      String tocId = getTargetID(tocs, path);
      if (!Strings.isBlank(tocId)) {
         t = new TocFragment(Instance.getRepository(), tocId, l).root();
      }
      return t;
   }
   private static String appendRandomTocId(String tocId, Map<String, String> randomTocIds) {
      // A blank id, or a null map, is returned unchanged. Otherwise the first suffixed value made
      // for an id is reused on later calls.
      if (Strings.isNotBlank(tocId) && randomTocIds != null) {
         if (!randomTocIds.containsKey(tocId)) {
            randomTocIds.put(tocId, TocUtils.appendRandomId(tocId));
         }
         return randomTocIds.get(tocId);
      }
      return tocId;
   }
   // A hook that lets convert callers write extra fields into each serialised entry.
   public interface ITocAdditionalPropertySerializer{
      public void serializeAdditionalProperties(Toc toc, JsonWriter writer) throws IOException ;
   }
}
