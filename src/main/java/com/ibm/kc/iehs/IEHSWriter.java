/*
 * A JAX-RS writer that streams the two IEHS answer types as XML with StAX. writeTo opens a UTF-8
 * document and picks a serialiser by type. The helpers write only attributes and elements whose
 * values are non-null.
 */
package com.ibm.kc.iehs;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the IEHS answers that Eclipse's remote help client reads, as the Eclipse help server
 * does: {@link SearchHits} as
 * <code>&lt;searchHits&gt;&lt;hit href label score&gt;&lt;summary&gt;..&lt;/summary&gt;&lt;/hit&gt;&lt;/searchHits&gt;</code>
 * and {@link ContextHelp} as
 * <code>&lt;context id title&gt;&lt;description&gt;..&lt;/description&gt;&lt;topic href label/&gt;&lt;/context&gt;</code>;
 * unset values are left out.
 */
@Provider
@Produces(MediaType.APPLICATION_XML)
public class IEHSWriter implements MessageBodyWriter<Object> {

    private static final XMLOutputFactory OUT = XMLOutputFactory.newInstance();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Only these two types are accepted, and writeTo relies on that: anything that is not a
        // SearchHits is cast to ContextHelp.
        return SearchHits.class.isAssignableFrom(type) || ContextHelp.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        try {
            // The same encoding is given to the writer and to the declaration, so the bytes match
            // what the prolog claims.
            XMLStreamWriter xml = OUT.createXMLStreamWriter(entityStream, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            if (t instanceof SearchHits) {
                write(xml, (SearchHits) t);
            } else {
                write(xml, (ContextHelp) t);
            }
            // Only flushed, not closed, because the entity stream belongs to the JAX-RS runtime.
            xml.writeEndDocument();
            xml.flush();
        } catch (XMLStreamException e) {
            // Wrapped because writeTo may throw only IOException here.
            throw new IOException(e);
        }
    }

    private static void write(XMLStreamWriter xml, SearchHits hits) throws XMLStreamException {
        xml.writeStartElement("searchHits");
        for (Hit hit : hits.getHits()) {
            xml.writeStartElement("hit");
            attribute(xml, "href", hit.getHref());
            attribute(xml, "label", hit.getLabel());
            // A float score is never null, so it is always written, e.g. 0.5f as "0.5".
            attribute(xml, "score", String.valueOf(hit.getScore()));
            // The summary child comes after the attributes, because StAX accepts attributes only
            // before an element gets content.
            element(xml, "summary", hit.getSummary());
            xml.writeEndElement();
        }
        xml.writeEndElement();
    }

    private static void write(XMLStreamWriter xml, ContextHelp context) throws XMLStreamException {
        xml.writeStartElement("context");
        attribute(xml, "id", context.getId());
        attribute(xml, "title", context.getTitle());
        element(xml, "description", context.getDescription());
        // A null topic list writes no topic elements. An empty one does the same.
        if (context.getTopics() != null) {
            for (ContextHelp.CSHelpTopic topic : context.getTopics()) {
                // Attributes written straight after writeEmptyElement belong to that empty
                // element. The next write closes it.
                xml.writeEmptyElement("topic");
                attribute(xml, "href", topic.getHref());
                attribute(xml, "label", topic.getLabel());
            }
        }
        xml.writeEndElement();
    }

    /**
     * Only null is skipped. An empty string is still written, as name="".
     */
    private static void attribute(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
        if (value != null) {
            xml.writeAttribute(name, value);
        }
    }

    private static void element(XMLStreamWriter xml, String name, String text) throws XMLStreamException {
        if (text != null) {
            xml.writeStartElement(name);
            // writeCharacters escapes characters such as < and &, so summaries and descriptions
            // may hold them.
            xml.writeCharacters(text);
            xml.writeEndElement();
        }
    }
}
