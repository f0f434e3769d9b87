/*
 * Splits a toc id into a product, a toc name and an optional toc path, and uses them to fetch the
 * toc resource or its modification time from the repository. The toc name "toc" is replaced by the
 * value the repository holds under the product's ":toc" key.
 */
package com.ibm.kc.toc;

import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.Sources;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TocID {

    /**
     * Requires at least two slashes. For "p/t/1-2-3", the product is "p", the name is "t" and the
     * path is "1-2-3". For "p/t/", the path group is absent.
     */
    private static final Pattern TOC_PAT_ID = Pattern.compile("([^/]+)/(.*)/(((\\d)+(-(\\d)+)*)|(all/toc))?");

    private final Repository repo;

    final String product;

    final String tocName;

    final String tocPath;

    public TocID(Repository repo, String tocId) {
        this.repo = repo;
        Matcher match = TOC_PAT_ID.matcher(tocId);
        if (match.matches()) {
            this.product = match.group(1);
            String tocCandidate = repo.get(product + ":toc", "ehstoc");
            this.tocName = "toc".equals(match.group(2)) ? tocCandidate : match.group(2);
            this.tocPath = match.group(3) != null ? match.group(3) : "";
        } else {
            // A non-matching id such as "p/toc" is split at its first slash, and its path is
            // empty.
            int pos = tocId.indexOf('/');
            if (pos > 0) {
                this.product = tocId.substring(0, pos);
                String tocCandidate = repo.get(product + ":toc", "ehstoc");
                this.tocName = "toc".equals(tocId.substring(pos + 1)) ? tocCandidate : tocId.substring(pos + 1);
                this.tocPath = "";
            } else {
                this.product = tocId;
                this.tocName = repo.get(product + ":toc", "ehstoc");
                this.tocPath = "";
            }
        }
    }

    public Sources.Source source(Locale locale) {
        return locale == Locales.NO_LOCALE ? repo.getResource(product, tocName) : repo.getResource(product, tocName, locale);
    }

    public long lastModified() {
        // The toc name "ehstoc" takes its time from the product as a whole; any other name takes
        // the time of its own resource.
        return "ehstoc".equals(tocName) ? repo.lastModified(product) : source(null).getLastModified();
    }

    //
    // STATIC METHODS
    //

    public static boolean isValid(String tocId) {
        return TOC_PAT_ID.matcher(tocId).matches();
    }

}
