/*
 * Serves IEHS help at /help over the repository: tables of contents, single resources, search, and
 * context help. The first three return an empty list, InvalidSource or SearchHits.EMPTY when
 * EntitleHelper marks the source private, while getContextHelp makes no such check. Language
 * strings are parsed with LocaleUtils. A blank language maps to Locales.NO_LOCALE, except in
 * search, where it maps to null; IEHSSearcher treats null as NO_LOCALE only for indexing.
 */
package com.ibm.kc.iehs;

import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.api.IEHSServiceEndpoint;
import com.ibm.kc.content.ContentResource;
import com.ibm.kc.content.Repository;
import com.ibm.kc.security.EntitleHelper;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.toc.TocTree;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.Path;

import org.apache.commons.lang.LocaleUtils;

@Path("/help")
public class HelpResource implements IEHSServiceEndpoint {
    
  private final ContentResource content;
  private final Repository repo;
    
  public HelpResource() {
    content = new ContentResource();
    // The repository is taken once at construction and used for entitlement checks and context
    // help, but getIEHSTocs reads Instance.getRepository() again for loading.
    repo = Instance.getRepository();
  }
    
  @Override
  public List<Toc> getIEHSTocs(String sourceName, String lang) {
    if (EntitleHelper.isPrivateContent(repo, sourceName)) {
      return Collections.<Toc>emptyList();
    } else {
      Locale locale = Locales.NO_LOCALE;
      if (!Strings.isBlank(lang)) {
        // LocaleUtils.toLocale throws IllegalArgumentException for a malformed string such as
        // "english".
        locale = LocaleUtils.toLocale(lang);
      }
      return TocTree.loadTocTree(Instance.getRepository(), sourceName, locale);
    }
  }
    
    @Override
    public Sources.Source getIEHSResource(String sourceName,
                                  String fileName,
                                  String lang) {
        if (EntitleHelper.isPrivateContent(repo, sourceName)) {
            return Sources.InvalidSource.INSTANCE;
        } else {
            // Delegates lookup, including locale handling, to ContentResource.
            return content.getResource(sourceName, fileName, lang);
        }
    }

  @Override
  public SearchHits searchIEHS(String sourceName,
                               String phrase,
                               String lang) {
    if (EntitleHelper.isPrivateContent(repo, sourceName)) {
      return SearchHits.EMPTY;
    } else {
      Locale locale = null;
      if (!Strings.isBlank(lang)) {
        locale = LocaleUtils.toLocale(lang);
      }
      return IEHSSearcher.getInstance().search(phrase, sourceName, locale);
    }
  }

  @Override
  public ContextHelp getContextHelp(String sourceName, String id, String lang) {
    return ContextHelpFinder.getInstance().find(repo, sourceName, id, Strings.isBlank(lang) ? Locales.NO_LOCALE : LocaleUtils.toLocale(lang));
  }
}
