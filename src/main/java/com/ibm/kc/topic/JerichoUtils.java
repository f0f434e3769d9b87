/*
 * Extracts from an HTML stream, using the Jericho parser, the pieces that HTMLTopic keeps. prepare
 * parses the source once and then works through it in order. It fills the caller's attribute map
 * and relation-link list from the title and meta elements, adds link and image targets to the link
 * set, and records the text of every div that has an id. Finally it returns the plain body text
 * with elements of the excluded classes cut out.
 */
package com.ibm.kc.topic;

import au.id.jericho.lib.html.CharacterReference;
import au.id.jericho.lib.html.Element;
import au.id.jericho.lib.html.Source;

import com.ibm.common.Predef;
import com.ibm.common.collect.Multimaps2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class JerichoUtils {

    private static String removeXmlTag(String before) {
        // Each tag is replaced by a space before whitespace runs are collapsed, so "<b>a</b>b"
        // becomes "a b" rather than "ab". A null input gives an empty string.
        return before == null ? "" : before.replaceAll("<[^>]*>", " ").replaceAll("[ \\t\\r\\n\\f]+", " ").trim();
    }

    /**
     * Elements lacking the attribute are skipped. Values are gathered in a HashSet, so duplicates
     * collapse and order is not kept.
     */
    static Collection<String> collectAttributes(Source source, String tag, String att) {
        Collection<String> result = new HashSet<String>();

        for (Object obj : source.findAllElements(tag)) {
            Element elem = (Element) obj;
            String href = elem.getAttributeValue(att);
            if (href != null) {
                result.add(href);
            }
        }

        return result;
    }

    public static String prepare(InputStream is, Set<String> links, Collection<String> relLinks, Map<String, String> attributes,
            Map<String, Collection<String>> fields, Collection<String> excludedClasses) throws IOException {
        Source source = new Source(is);
        source.fullSequentialParse();

        buildAttributes(source, attributes, relLinks);

        // Only link href and img src values are gathered; anchor hrefs are not.
        links.addAll(collectAttributes(source, "link", "href"));
        links.addAll(collectAttributes(source, "img", "src"));

        for (Object obj : source.findAllElements("div")) {
            Element elem = (Element) obj;
            String id = elem.getAttributeValue("id");
            if (id != null) {
                // Entities are decoded and whitespace collapsed before tags are stripped.
                String content = CharacterReference.decodeCollapseWhiteSpace(elem.getContent());
                Multimaps2.put(fields, id, removeXmlTag(content));
            }
        }

        return getBody(source, excludedClasses);
    }

    private static String getBody(Source source, Collection<String> excludedClasses) {
        Element elem = Predef.or(source.findNextElement(0, "body"), null);
        // A page with no body element gives empty text, and the exclusion step is skipped.
        if (elem == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The body is decoded exactly as each excluded element is below, so an excluded element's
        // text can be found as a substring of the body.
        sb.append(CharacterReference.decodeCollapseWhiteSpace(elem.getContent()));
        for (String excludedClass : excludedClasses) {
            // Surrounding whitespace is trimmed from each class name, and blank names are ignored.
            excludedClass = excludedClass.trim();
            if (excludedClass.length() == 0) {
                continue;
            }
            for (Object obj : source.findAllElements("class", excludedClass, false)) {
                Element elemExcluded = (Element) obj;
                String excludedContent = CharacterReference.decodeCollapseWhiteSpace(elemExcluded.getContent());
                // Only the first occurrence of the excluded text is removed. Identical text
                // elsewhere in the body stays.
                int pos = sb.indexOf(excludedContent);
                // content may already be gone, e.g. when nested in an element removed before
                if (pos >= 0) {
                    sb.delete(pos, pos + excludedContent.length());
                }
            }
        }
        // Tags are stripped only after the exclusions, so excluded content is matched with its
        // markup still in place.
        return removeXmlTag(sb.toString());
    }

    private static void buildAttributes(Source source, Map<String, String> attributes, Collection<String> relLinks) {
        // Only the first title element is used.
        Element titleElement = source.findNextElement(0, "title");
        if (titleElement != null) {
            attributes.put("title", CharacterReference.decodeCollapseWhiteSpace(titleElement.getContent()));
        }

        for (Object obj : source.findAllElements("meta")) {
            Element elem = (Element) obj;
            String key = elem.getAttributeValue("name");
            String value = elem.getAttributeValue("content");

            // Matching of DC.Relation ignores case, and only metas with a URI scheme are kept.
            // Relation metas with any other scheme are dropped entirely.
            if ("dc.relation".equalsIgnoreCase(key)) {
                if ("uri".equalsIgnoreCase(elem.getAttributeValue("scheme"))) {
                    relLinks.add(value);
                }
            } else if (key != null && value != null) {
                    attributes.put(key.toLowerCase(), value);
            }
        }
    }

}
