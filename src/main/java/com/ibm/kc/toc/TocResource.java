/*
 * Serves table-of-contents lists under the /toc path, as fragments of a source or as the path that
 * leads to a given page. Each endpoint method strips random id suffixes from its path segments and
 * reads an optional "locale" request parameter. It then passes these to a locale-taking overload.
 * A family subject's top "toc" goes to FamilyTocBuilder, and anything else is read as a
 * TocFragment keyed by the joined segments. A result that is a single stub root is expanded one
 * level by expandSingleRoot.
 */
package com.ibm.kc.toc;

import com.ibm.kc.Instance;
import com.ibm.kc.api.TocServiceEndpoint;
import com.ibm.kc.content.Repository;
import com.ibm.kc.taxonomy.Subject;
import com.ibm.kc.taxonomy.Taxonomy;
import com.ibm.kc.utils.Locales;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

@Path("/toc")
public class TocResource implements TocServiceEndpoint {

   @Context HttpServletRequest request;
   /**
    * Matches a subId such as "all@0123456789/toc": "all@", ten uppercase hex digits, then "/toc".
    * Such a value maps to the literal "all/toc" rather than going through removeRandomId.
    */
   private static final Pattern ALL_TOC_PATTERN = Pattern.compile("all@[0-9A-F]{10}/toc");
   
   @Override
   public List<Toc> getToc(String sourceName, String fragmentName) {
      // Strips random id suffixes so that repository keys are built from the base names.
      sourceName = TocUtils.removeRandomId(sourceName);
      fragmentName = TocUtils.removeRandomId(fragmentName);
      // The locale stays NO_LOCALE when no request was injected or it has no "locale" parameter.
      Locale l = Locales.NO_LOCALE;
      if (this.request != null){
         String locale = this.request.getParameter("locale");
         if (locale != null){
            l = Locales.of(locale);
         }
      }
      return getToc(sourceName, fragmentName, l);
   }
   
   public List<Toc> getToc(String sourceName, String fragmentName,Locale locale){
      Repository repo = Instance.getRepository();
      // For a family subject, the whole family TOC is built with "source/toc" as its id, in place
      // of a single fragment.
      if (isFamilySubject(sourceName) && fragmentName.equals("toc")){
         FamilyTocBuilder familyTocBuilder = new FamilyTocBuilder();
         return familyTocBuilder.build(repo,  sourceName, sourceName + "/" + fragmentName,locale);
      }
      // The fragment key ends in a slash, e.g. "prod/toc/".
      List<Toc> tocs = new TocFragment(repo, sourceName + "/" + fragmentName + "/",locale).items();
      // Only the top "toc" fragment is expanded when its result holds exactly one root.
      if("toc".equals(fragmentName)) {  
         if(tocs != null && tocs.size() == 1) {
            expandSingleRoot(repo, tocs,locale);
         }
      }
      return tocs;
   }
   
   @Override
   public List<Toc> getToc(String sourceName, String fragmentName, String subId) {
      sourceName = TocUtils.removeRandomId(sourceName);
      fragmentName = TocUtils.removeRandomId(fragmentName);
      // A matching "all@…/toc" subId is normalised to "all/toc" so that the family check below can
      // spot it.
      if (ALL_TOC_PATTERN.matcher(subId).matches()) {
         subId = "all/toc";
      }else {
         subId = TocUtils.removeRandomId(subId);
      }
      Locale l = Locales.NO_LOCALE;
      if (this.request != null){
         String locale = this.request.getParameter("locale");
         if (locale != null){
            l = Locales.of(locale);
         }
      }
      return getToc(sourceName, fragmentName, subId,l);
   }
   
   /**
    * Fetches the taxonomy on every call, so each request that checks a family does a fresh lookup.
    */
   private boolean isFamilySubject(String sourceName) {
      Taxonomy taxonomy = new Taxonomy();
      Subject subject = taxonomy.fetch().get(sourceName);
      return (subject != null && subject.isFamily());
   }
   
   public List<Toc> getToc(String sourceName, String fragmentName, String subId,Locale locale) {
      Repository repo = Instance.getRepository();
      // A subId of "all/toc" bypasses the family builder, so the flat all-contents fragment is
      // read instead.
      if (isFamilySubject(sourceName) && fragmentName.equals("toc") && !"all/toc".equals(subId)){
         FamilyTocBuilder familyTocBuilder = new FamilyTocBuilder();
         return familyTocBuilder.build(repo, sourceName, sourceName + "/" + fragmentName, locale);
      }
      // Unlike the two-segment form, this key has no trailing slash, e.g. "prod/toc/all/toc".
      return new TocFragment(repo, sourceName + "/" + fragmentName + "/" + subId,locale).items();
   }

   @Override
   public List<Toc> getTocPath(String href) {
      Repository repo = Instance.getRepository();
      List<Toc> tocs = null;
      // With a request, the locale and "cp" parameters guide TocPath. Without one, the plain
      // constructor and NO_LOCALE are used.
      if(this.request != null) {
         String locale = this.request.getParameter("locale");
         String cp = this.request.getParameter("cp");
         tocs = new TocPath(repo, href, Locales.of(locale), cp).getToc();
         expandSingleRoot(repo, tocs, Locales.of(locale));
      } else {
         tocs = new TocPath(repo, href).getToc();
         expandSingleRoot(repo, tocs, Locales.NO_LOCALE);
      }
   
      return tocs;
   }
   
   @Override
   public List<Toc> getTocPathById(String sourceName, String fragmentName, String subId) {
      sourceName = TocUtils.removeRandomId(sourceName);
      fragmentName = TocUtils.removeRandomId(fragmentName);
      subId = TocUtils.removeRandomId(subId);
      Repository repo = Instance.getRepository();
      // The locale is null when there is no request, and that null is passed on to Locales.of.
      String locale = this.request != null ? this.request.getParameter("locale") : null;
      List<Toc> tocs = new TocPath(repo, sourceName, subId,Locales.of(locale)).getToc();
      expandSingleRoot(repo, tocs, Locales.of(locale));
      
      return tocs;
   }
   
   /**
    * If the TOC returned is a single root which is a 'stub', the root item
    * is substituted with one expanded to a full level.
    */
   private static void expandSingleRoot(Repository repo, List<Toc> t, Locale locale) {
      if(t != null && t.size() == 1) {
         Toc root = t.get(0);
         if(root.isStub) {
            // Loads the stub's children by using its id as the fragment key.
            List<Toc> items = new TocFragment(repo, root.id,locale).items();
            // Rebuilds the root with the same href, id and title but with the loaded children.
            Toc expandedRoot = new Toc(root.href, root.id, root.title, items, false, false);
            // Replaces the root inside the caller's list, so the list must be mutable; the return
            // value of getToc reflects the change.
            t.remove(root);
            t.add(expandedRoot);
         }
      }
   }
}
