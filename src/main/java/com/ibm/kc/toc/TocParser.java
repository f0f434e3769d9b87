package com.ibm.kc.toc;

import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.Sources;

/**
 * Defines the contract for parsers of tocs.
 */
public interface TocParser {

    /**
     * Parses the raw XML tree of Toc and return a object representation of it.
     * @param repo
     *             the repository
     * @param source
     *             a resource to parse
     * @return a toc
     */
    Toc parse(Repository repo, Sources.Source source);

}
