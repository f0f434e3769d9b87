/*
 * Serves topics and other content files from the repository through REST endpoints, turning some
 * requests into redirects. getResource strips plugin-root and KC-root markers, applies redirect
 * rules and falls back to a generic page for product families. It then loads the file by source,
 * name and locale, and answers matching conditional requests with NotModifiedSource. The welcome
 * page endpoints find the product's family page or first TOC topic and redirect to it. When req is
 * null, most failures come back as InvalidSource or null instead of thrown web exceptions.
 */
package com.ibm.kc.content;

import com.ibm.common.collect.Collections3;
import com.ibm.common.core.Strings;
import com.ibm.kc.Instance;
import com.ibm.kc.api.ContentServiceEndpoint;
import com.ibm.kc.config.KCConfig;
import com.ibm.kc.config.KCProperties;
import com.ibm.kc.exceptions.ForbiddenException;
import com.ibm.kc.exceptions.KCWebMessageException;
import com.ibm.kc.exceptions.NotFoundException;
import com.ibm.kc.redirect.KcRedirectSupport;
import com.ibm.kc.taxonomy.ProductFamily;
import com.ibm.kc.taxonomy.TaxonomyFinder;
import com.ibm.kc.toc.Toc;
import com.ibm.kc.toc.TocFragment;
import com.ibm.kc.ui.LocaleFilter;
import com.ibm.kc.ui.StaticResourceFilter;
import com.ibm.kc.utils.Locales;
import com.ibm.kc.utils.MimeTypeHelper;
import com.ibm.kc.utils.Sources.InvalidSource;
import com.ibm.kc.utils.Sources.Source;
import com.ibm.kc.utils.Sources.SourceWrapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * restful resources for content like html, css, js, images...
 * 
 */
@Path("/content")
public class ContentResource implements ContentServiceEndpoint {
    /**
     * Marker text searched for anywhere in a requested file name to route plugin-root and KC-root
     * requests.
     */
    public static final String KC_ROOT = "KC_ROOT";
    public static final String PLUGINS_ROOT = "PLUGINS_ROOT";

    private static final Logger LOG = LoggerFactory
            .getLogger(ContentResource.class);

    /**
     * Injected by JAX-RS; when the class is called outside HTTP it stays null, which is why each
     * method checks req before throwing or reading headers.
     */
    @Context
    private HttpServletRequest req;

    @Context
    private HttpServletResponse resp;

    @Override
    public Source getResource(String sourceName, String fileName) {
        return getResource(sourceName, fileName, null);
    }

    @Override
    public Source getWelcomePage(String sourceName, String locale) {
        if (TaxonomyFinder.findProductByKey(sourceName) == null) {
            if (req == null) { // there is no http layer.
                return InvalidSource.INSTANCE;
            }

            // /api/content should provide valid welcome page only.
            throw KCWebMessageException.wrap(new NotFoundException(
                    "topic_not_found_exception"));
        }

        if (Strings.isBlank(locale)) {
            locale = getLocaleFromSession();
        }

        // Example: for source "prod" whose first topic is "prod/intro.html", the target is the
        // context root plus /api/content/prod/intro.html, with the request's parameters plus
        // locale.
        String welcomePageHref = getWelcomePageHref(sourceName);

        String targetURL = buildRedirectionURL(sourceName + "/"
                + welcomePageHref, locale, true);

        return new RedirectSource(targetURL);
    }

    /**
     * Returns "" for unknown products or an empty TOC, and the family's own page for product
     * families. Otherwise it returns the href of the first top-level TOC entry with its leading
     * book key removed, e.g. "prod/intro.html" becomes "intro.html".
     */
    public static String getWelcomePageHref(final String sourceName) {
        if (TaxonomyFinder.findProductByKey(sourceName) == null) {
            return "";
        }

        Repository repo = Instance.getRepository();

        // Product families provide their own welcome page
        if (ProductFamily.isFamily(sourceName)) {
            return ProductFamily.getWelcomePage(sourceName);
        }

        List<Toc> root = new TocFragment(repo, sourceName + "/toc/").items();
        String welcomePage = "";

        // the first topic is the default welcome page by convention
        if (root != null && root.size() > 0) {
            welcomePage = root.get(0).getHref();

            if (!StringUtils.isBlank(welcomePage)) {
                // note: the format of href is "bookKey/topic_key.html"
                String[] parts = welcomePage.split("/", 2);
                // The split limit of 2 keeps nested paths whole, so "prod/sub/a.html" gives
                // "sub/a.html".
                if (parts.length > 1) {
                    welcomePage = parts[1];
                }
            }
        }

        return welcomePage;
    }

    @Override
    public Source getResource(String sourceName, String fileName,
            String locale) {
        if (StringUtils.isBlank(fileName)) {
            if (req == null) { // there is no http layer.
                return InvalidSource.INSTANCE;
            }

            // /api/content should only accept topic by convention.
            throw KCWebMessageException.wrap(new NotFoundException(
                    "topic_not_found_exception"));
        }

        if (Strings.isBlank(locale)) {
            locale = getLocaleFromSession();
        }
        // redirect kc level topics (and plugin requests from robots) to the
        // matching url.
        boolean isRobot = req == null ? false : Boolean.TRUE
                .equals(req.getAttribute("isRobot"));
        // Example: "x/PLUGINS_ROOT/a.html" has the marker at index 2; skipping its 12 characters
        // and the following separator leaves "a.html". Robots are redirected to that path outside
        // the API, while other callers carry on with the stripped name.
        int i = fileName.indexOf(PLUGINS_ROOT);
        if (i >= 0) {
            fileName = StringUtils.substring(fileName, i + PLUGINS_ROOT.length() + 1);

            if (isRobot) {
                String targetURL = buildRedirectionURL(sourceName + "/"
                        + fileName, locale, false);
                return new RedirectSource(targetURL);
            }
        } else {
            i = fileName.indexOf(KC_ROOT);
            if (i >= 0) {
                // The part after the marker keeps its leading slash, e.g. "KC_ROOT/css/a.css"
                // gives "/css/a.css". Robots and static resources go to the plain path with a lang
                // parameter, and anything else goes back through /api/content with locale.
                String path = fileName.substring(i + KC_ROOT.length());

                String targetURL = null;
                if (isRobot) {

                    targetURL = buildRedirectionURL(path, locale, false);
                } else {
                    boolean isStaticResource = StaticResourceFilter
                            .isStaticResource(path);
                    targetURL = buildRedirectionURL(path, locale,
                            !isStaticResource);
                }

                return new RedirectSource(targetURL);
            }
        }

        // Redirect rules take precedence over the repository, and only a RedirectSource result
        // ends the request here.
        Source fallbackSource = KcRedirectSupport.doRedirect(sourceName,
                fileName, locale);
        // Only return if there was a url redirect match
        if (!InvalidSource.INSTANCE.equals(fallbackSource)
                && fallbackSource instanceof RedirectSource) {

            LOG.info("[KcRedirects] Redirecting to: '{}'", fallbackSource.getKey());
            return fallbackSource;
        }

        Source sourceResult = null;
        // Product families without a landing page get the generic_product_welcome page
        if (!"kc".equals(sourceName) && ProductFamily.isFamily(sourceName)
                && "welcome".equals(fileName)
                && ProductFamily.getLandingPage(sourceName) == null
                && ProductFamily.hasInstalledChildren(sourceName)) {
            Source sourceWelcome = Instance.getRepository().getResource(
                    "kc_welcome_template", "generic_product_welcome.html",
                    Locales.of(locale));
            if (sourceWelcome != null
                    && !InvalidSource.INSTANCE.equals(sourceWelcome)) {
                sourceResult = SourceWrapper.wrap(sourceWelcome, sourceName
                        + ":" + "generic_product_welcome.html");
            } else {
                sourceResult = sourceWelcome;
            }
        }

        if (sourceResult == null) {
            if (StringUtils.isBlank(locale)) {
                sourceResult = Instance.getRepository().getResource(sourceName,
                        fileName);
            } else {
                sourceResult = Instance.getRepository().getResource(sourceName,
                        fileName, Locales.of(locale));
            }
        }

        // With HTTP, a missing resource becomes a wrapped NotFoundException; without it, the null
        // or InvalidSource result falls through and is returned.
        if (sourceResult == null
                || InvalidSource.INSTANCE.equals(sourceResult)) {

            LOG.warn("Resource not found: {}, {}, {}", sourceName, fileName,
                    locale);

            if (req != null) {
                // yes http, topic not found
                throw KCWebMessageException.wrap(new NotFoundException(
                        "topic_not_found_exception"));
            }
        } else {
            // For a found source, a conditional request that matches gets NotModifiedSource
            // instead of the content.
            if (!isModifiedSinceCached(sourceResult, locale)) {
                return new NotModifiedSource();
            }
        }

        // Found sources whose file name has no known MIME type, such as a plugin reached without a
        // topic, are refused with ForbiddenException.
        if (req != null && sourceResult != null
                && !isSupportedFileType(sourceResult)) {

            LOG.warn(
                    "Cannot access existing plugin without specified topic: {}, {}, {}",
                    sourceName, fileName, locale);
            // Forbidden, cannot access plugin without specified topic
            throw KCWebMessageException.wrap(new ForbiddenException());
        }

        return sourceResult;
    }

    /**
     * Builds the context root plus, when includeContentApi is set, "api" and the class's /content
     * path. It then adds the given path and appends the request parameters in their original
     * order, with the locale under "locale" for the API or "lang" otherwise.
     */
    private String buildRedirectionURL(String path, String locale,
            boolean includeContentApi) {
        String contextPath = KCConfig.get(KCProperties.CONTEXT_ROOT);
        UriBuilder uriBuilder;
        if (includeContentApi) {
            uriBuilder = UriBuilder.fromPath(contextPath).path("api")
                    .path(ContentResource.class);
        } else {
            uriBuilder = UriBuilder.fromPath(contextPath);
        }
        uriBuilder.path(path);

        // sequence of parameters must be preserved
        Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        if (req != null) {
            parameters.putAll(req.getParameterMap());
        }

        String localeParameter = includeContentApi ? "locale" : "lang";
        // Putting an existing key replaces its value but keeps its first position in the
        // LinkedHashMap, so "?lang=fr&x=1" with locale "de" and no API gives "?lang=de&x=1".
        parameters.put(localeParameter, new String[] { locale });

        for (Entry<String, String[]> param : parameters.entrySet()) {
            uriBuilder.queryParam(param.getKey(),
                    Collections3.set(param.getValue()).toArray());
        }
        return uriBuilder.build().toString();
    }

    /**
     * getSession() with no argument creates a session if none exists; without a non-blank
     * KC-Locale value the result is "en".
     */
    private String getLocaleFromSession() {
        String locale = null;
        if (req != null) {
            HttpSession session = req.getSession();
            if (session != null) {
                locale = (String) session.getAttribute("KC-Locale");
            }
        }

        return Strings.isNotBlank(locale) ? locale : "en";
    }

    /**
     * Returns true, meaning send the content, when there is no request or source. An If-None-Match
     * that differs from the MD5 of the source key forces a full response. A matching or absent one
     * defers to If-Modified-Since, which getDateHeader returns as -1 when absent.
     */
    private boolean isModifiedSinceCached(Source source, String locale) {
        if (req == null || source == null) {
            return true;
        }

        String ifNoneMatch = req.getHeader("If-None-Match");
        String etag = DigestUtils.md5Hex(source.getKey());

        if (Strings.isNotBlank(ifNoneMatch) && !ifNoneMatch.equals(etag)) {
            return true;
        }
        
        long lastCachedTime = req.getDateHeader("If-Modified-Since");
        // HTTP dates carry whole seconds, so the modification time is cut to seconds before
        // comparing; e.g. 1500 ms becomes 1000 and does not exceed a header of 1000.
        long lastModifiedTime = source.getLastModified() / 1000 * 1000;
        
        return lastModifiedTime > lastCachedTime;
    }

    /**
     * Takes the part of the key after the first colon, lowercases the text after its last path
     * separator, and asks MimeTypeHelper whether that type is defined; e.g.
     * "book:topics/Intro.HTML" checks "intro.html". A blank key or path is logged and rejected.
     */
    protected static boolean isSupportedFileType(Source source) {
        String sourceKey = source.getKey();

        if (Strings.isNotBlank(sourceKey)) {
            // Topic keys are formatted like this: 'book_key:topic_key'
            String path = sourceKey.split(":")[1];
            if (Strings.isNotBlank(path)) {
                int fileSeparator = FilenameUtils.indexOfLastSeparator(path);
                String filename = fileSeparator < 0 ? path.toLowerCase() : path
                        .substring(fileSeparator + 1).toLowerCase();

                return MimeTypeHelper.isDefinedFileType(filename);
            }
        }

        LOG.warn("Source: '{}' either does not contain file, or file is not supported by KC "
                + "(please check mime.types)", source.getKey());
        return false;
    }

    @Override
    public Source getResourceNL(String locale, String sourceName,
            String fileName) {
        // The UI locale is mapped by LocaleFilter first, so NL URLs then follow exactly the same
        // lookup as getResource.
        locale = LocaleFilter.mapUILocale(locale);
        return getResource(sourceName, fileName, locale);
    }

    @Override
    public Source getWelcomePageNL(String sourceName, String locale) {
        if (TaxonomyFinder.findProductByKey(sourceName) == null) {
            if (req == null) { // there is no http layer.
                return InvalidSource.INSTANCE;
            }

            // /api/content/nl should provide valid welcome page only.
            throw KCWebMessageException.wrap(new NotFoundException(
                    "topic_not_found_exception"));
        }

        if (Strings.isBlank(locale)) {
            locale = getLocaleFromSession();
        }

        String welcomePageNLUrl = buildRedirectionWelcomeNlUrl(sourceName,
                locale);

        if (StringUtils.isBlank(welcomePageNLUrl)) {
            if (req == null) { // there is no http layer.
                return InvalidSource.INSTANCE;
            }
            throw KCWebMessageException.wrap(new NotFoundException(
                    "topic_not_found_exception"));
        }

        return new RedirectSource(welcomePageNLUrl);
    }

    /**
     * Builds the context root plus /api/content/nl/<locale>/<sourceName>/<welcome href>, e.g.
     * ending in /nl/fr/prod/intro.html. Returns null when the repository has no book for
     * sourceName, which the caller turns into InvalidSource or a NotFoundException.
     */
    protected String buildRedirectionWelcomeNlUrl(String sourceName,
            String locale) {
        UriBuilder uriBuilder;

        Repository repo = Instance.getRepository();
        Book sourceBook = repo.getBook(sourceName);

        if (sourceBook != null) {
            String contextPath = KCConfig.get(KCProperties.CONTEXT_ROOT);
            String welcomePageHref = getWelcomePageHref(sourceName);
            uriBuilder = UriBuilder.fromPath(contextPath).path("api")
                    .path(ContentResource.class).path("nl").path(locale)
                    .path(sourceName);
            uriBuilder.path(welcomePageHref);
            return uriBuilder.build().toString();
        }
        return null;
    }
}
