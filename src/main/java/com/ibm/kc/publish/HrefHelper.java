package com.ibm.kc.publish;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tool that can help fixup bad HREF values.
 */
class HrefHelper {
    /**
     * Pattern for identifying duplicate-like content ids.
     */
    public static final Pattern CONTENID_DUP =
            Pattern.compile("([^:]*):.*[/\\\\](\\1):(.*)");

    /**
     * Attempt to remove duplicate content IDs if present.
     * Returns the original value if there are no duplicates.
     */
    public static String fixDupHref(String href) {
        Matcher matcher = CONTENID_DUP.matcher(href);
        // The greedy middle takes the last repeat, so "cs:dir/cs:topic.dita" becomes
        // "cs:topic.dita". Anything that does not match is returned unchanged.
        return matcher.matches() ? matcher.group(1) + ":" + matcher.group(3) : href;
    }
}
