/*
 * Builds XML text by appending to one StringBuilder through chained calls, and toString returns
 * the result. tagStart pushes each element name on a stack and tagEnd pops it to write the
 * matching close tag, so calls must pair up; an unmatched tagEnd throws EmptyStackException.
 * Attributes are passed as name/value pairs: a pair with an empty name or value is dropped, and an
 * odd trailing item is ignored. With indent on, as create always sets it, a newline follows each
 * header, tag and appended segment. Text and values are written exactly as given.
 */
package com.ibm.kc.publish;

import java.util.Stack;

final class XMLBuilder {
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private final StringBuilder xml;
    private final boolean indent;
    private final Stack<String> tags;
    
    private XMLBuilder() {
        this(true);
    }
    
    private XMLBuilder(boolean indent) {
        xml = new StringBuilder();
        this.indent = indent;
        tags = new Stack<>();
    }

    public static XMLBuilder create() {
        return new XMLBuilder();
    }
    
    public XMLBuilder doctypePublic(String type, String publicID, String dtd) {
        xml.append(String.format("<!DOCTYPE %s PUBLIC \"%s\" \"%s\">", type, publicID, dtd));
        return newLine();
    }

    public XMLBuilder header() {
        xml.append(HEADER);
        return newLine();
    }
    
    private XMLBuilder newLine() {
        if (indent) {
            xml.append('\n');
        }
        return this;
    }
    
    public XMLBuilder tagStart(String tag, String... attrs) {
        tags.push(tag);
        xml.append('<').append(tag);
        for (int i=0; i + 1 < attrs.length; i+=2) {
            if (attrs[i].length() > 0 && attrs[i + 1].length() > 0) {
                xml.append(String.format(" %s=\"%s\"", attrs[i], attrs[i+1]));
            }
        }
        xml.append('>');
        return newLine();
    }

    /**
     * Adds no newline, unlike append.
     */
    public XMLBuilder text(String text) {
        xml.append(text);
        return this;
    }
    
    public XMLBuilder tagEnd() {
        xml.append(String.format("</%s>", tags.pop()));
        return newLine();
    }
    
    /**
     * A single non-empty argument becomes element text, e.g. tag("p", "Missing topic x") gives
     * "<p>Missing topic x</p>". Otherwise it writes a self-closing tag with attribute pairs.
     */
    public XMLBuilder tag(String tag, String... attrs) {
        if (attrs.length == 1 && attrs[0].length() > 0) {
            return quickTag(tag, attrs[0]);
        }
        xml.append('<').append(tag);
        for (int i=0; i + 1 < attrs.length; i+=2) {
            if (attrs[i].length() > 0 && attrs[i + 1].length() > 0) {
                xml.append(String.format(" %s=\"%s\"", attrs[i], attrs[i+1]));
            }
        }
        xml.append(" />");
        return newLine();
    }
    
    private XMLBuilder quickTag(String tag, String text) {
        xml.append(String.format("<%s>%s</%s>", tag, text, tag));
        return newLine();
    }
    
    @Override
    public String toString() {
        return xml.toString();
    }

    public XMLBuilder append(String segment) {
        xml.append(segment);
        return newLine();
    }
}
