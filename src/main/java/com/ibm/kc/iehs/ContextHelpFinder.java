/*
 * Looks up one context-help entry by id from maps cached on disk. It tries the full locale, then
 * its language, then no locale, and returns ContextHelp.EMPTY whenever the book, every map or the
 * id is missing. Keys take the name[.locale].context form that ContextHelpPreBuilder writes.
 */
package com.ibm.kc.iehs;

import com.ibm.kc.content.Repository;
import com.ibm.kc.utils.DiskCache;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 获取上下文帮助信息
 *
 * @see ContextHelp
 */
public class ContextHelpFinder {
    private static final ContextHelpFinder INSTANCE = new ContextHelpFinder();
    private static final DiskCache<ContextHelp> CACHE = new DiskCache<ContextHelp>();

    public static ContextHelpFinder getInstance() {
        return INSTANCE;
    }

    private ContextHelpFinder() {
    }

    /**
     * 获取上下文帮助信息
     *
     * @param repo       注册仓库
     * @param sourceName 书籍名
     * @param locale     区域
     */
    public ContextHelp find(Repository repo, String sourceName, String id, Locale locale) {
        if (!repo.exists(sourceName))
            return ContextHelp.EMPTY;

        //look for the language first
        Map<String, ContextHelp> contextMap = CACHE.getAsMap(getContextCacheKey(sourceName, locale.toString()));
        //then look for the generic language
        if (contextMap == null || contextMap.isEmpty())
            contextMap = CACHE.getAsMap(getContextCacheKey(sourceName, locale.getLanguage()));
        //then look for the no language
        if (contextMap == null || contextMap.isEmpty())
            contextMap = CACHE.getAsMap(getContextCacheKey(sourceName, ""));
        // A map that is still empty after all three tries falls through to get, which finds
        // nothing and yields EMPTY.
        if (contextMap == null)
            return ContextHelp.EMPTY;
        ContextHelp csHelp = contextMap.get(id);
        return (csHelp == null) ? ContextHelp.EMPTY : csHelp;
    }

    /**
     * For book guide and locale en_US the key is guide.en_US.context; a blank locale string drops
     * the middle part and gives guide.context.
     */
    private String getContextCacheKey(String name, String locale) {
        StringBuilder sb = new StringBuilder(name);
        if (StringUtils.isNotBlank(locale))
            sb.append('.').append(locale);
        sb.append('.').append("context");
        return sb.toString();
    }
}
