package com.ibm.kc.iehs;

import com.ibm.kc.content.Repository;

import java.util.Locale;
import java.util.Map;

/**
 * Parse a context-help file
 *
 */
public interface ContextHelpParser {


    /**
     * Parse a descriptor file to determine context ids of a plugin.
     *
     * @return a Map of context ids to their ContextHelp entries. Or,
     * an empty map if no such file is found.
     * @see com.ibm.kc.utils.Sources
     * @see com.ibm.kc.utils.Plugins
     * @see ContextHelp
     */
    public Map<String, ContextHelp> parse(Repository repo, String product,
                                          Locale locale);
}
