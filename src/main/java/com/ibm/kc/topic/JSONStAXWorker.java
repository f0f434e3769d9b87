package com.ibm.kc.topic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Stack;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Class <code>JSONStAXWorker</code> execute operation based on different type of stax xml parsing event. It
 * performs kind of building a syntax tree of XML which the leave node is basically string text. The
 * string text is stored as a single field in the json for the element. For example, from
 * 
 * <pre>
 * &lt;foo&gt;
 *     &lt;bar&gt;text&lt;/bar&gt;
 * &lt;/foo&gt;
 * </pre>
 * 
 * A json of is generated like this:
 * 
 * <pre>
 * {foo:{bar:{content:&quot;text&quot;}}}
 * </pre>
 * 
 **/
final class JSONStAXWorker {

    /**
     * The top of jsons receives child elements, and the root from the constructor stays at the
     * bottom. texts and hasTexts get one entry per open element and are pushed and popped
     * together.
     */
    private final Stack<JsonObject> jsons = new Stack<JsonObject>();

    private final Stack<StringBuilder> texts = new Stack<StringBuilder>();

    /**
     * True once the element has seen non-whitespace characters. Whitespace-only elements get no
     * "content".
     */
    private final Stack<Boolean> hasTexts = new Stack<Boolean>();

    public JSONStAXWorker(JsonObject json) {
        jsons.push(json);
    }

    public void execute(XMLStreamReader reader) {
        switch (reader.getEventType()) {
        case XMLStreamConstants.START_ELEMENT:
            JsonObject json = new JsonObject();
            int count = reader.getAttributeCount();
            for (int i = 0; i < count; i++) {
                json.addProperty(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
            String qName = reader.getLocalName();
            // For a repeated sibling name, the second occurrence turns the value into the array
            // [first, second], and later ones append. An existing string value of that name, such
            // as a parent attribute, moves into the new object's "content" and is replaced.
            if (jsons.peek().has(qName)) {
                JsonElement obj = jsons.peek().get(qName);
                if (obj.isJsonArray()) {
                    obj.getAsJsonArray().add(json);
                } else if (obj.isJsonObject()) {
                    JsonArray array = new JsonArray();
                    array.add(obj);
                    array.add(json);
                    jsons.peek().add(qName, array);
                } else if (obj.isJsonPrimitive() && ((JsonPrimitive) obj).isString()) {
                    json.addProperty("content", obj.getAsString());
                    jsons.peek().add(qName, json);
                } else {
                    throw new IllegalStateException("Unrecognized object (in JSON): " + obj);
                }
            } else {
                jsons.peek().add(qName, json);
            }
            jsons.push(json);
            texts.push(new StringBuilder());
            hasTexts.push(false);
            break;
        case XMLStreamConstants.END_ELEMENT:
            // Trimmed text is appended to the parent's buffer, so a parent's content includes
            // nested text. For example, <p>a <b>b</b></p> gives b content "b" and p content "a b".
            String content = texts.pop().toString().trim();
            boolean hasText = hasTexts.pop();
            if (hasText) {
                jsons.peek().addProperty("content", content);
                if (!texts.isEmpty()) {
                    texts.peek().append(content);
                }
            }
            jsons.pop();
            break;
        case XMLStreamConstants.CHARACTERS:
            content = reader.getText();
            if (content.trim().length() > 0) {
                hasTexts.pop();
                hasTexts.push(true);
            }
            // A newline followed by spaces collapses to one space.
            texts.peek().append(content.replaceAll("\n[ ]*", " "));
            break;
        }
    }

}
