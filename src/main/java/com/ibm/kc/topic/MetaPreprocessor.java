/*
 * Rebuilds metadata JSON that was produced from DITA XML into a normalised copy. An object whose
 * "class" value starts with "- " is stored under its DITA base class instead of its own key. When
 * several such objects map to the same key, they are merged. Other objects and arrays are copied
 * recursively under their own keys. String fields are kept unless they are bookkeeping attributes;
 * non-string primitives and nulls in object fields are dropped.
 */
package com.ibm.kc.topic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.common.core.Predicate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class <code>MetaPreprocessor</code> convert metadata Json generated from different source to standardized json.<br>
 * <ul>
 * <li>The key is situative to the value of "class" element in the json</li>
 * <li>The value, if the key is part of the list, will be merged into json array if the key is defined more than once.</li>
 * </ul>
 * 
 */
final class MetaPreprocessor {

    private static final String TOPICPREFIX = "- topic/";

    private static final String MAPPREFIX = "- map/";
    
    /**
     * Attribute keys that are never copied into the output.
     */
    private static final Set<String> EXCLUDED = new HashSet<String>();
    
    static {
        EXCLUDED.addAll(Arrays.asList("xtrc", "class", "xtrf", "domains", "xml:lang", "ditaarch:DITAArchVersion"));
    }
    
    private MetaPreprocessor(){
    }
    
    public static JsonObject preprocess(JsonObject json) {
        Predicate<JsonObject> criteria = new Predicate<JsonObject>() {
            @Override
            public boolean fit(JsonObject obj) {
                return obj.has("class") && obj.get("class").getAsString().startsWith("- ");
            }
        };

        JsonObject newJson = new JsonObject();

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement obj = entry.getValue();
            // For example, class "- topic/ph pr-d/codeph " on the key "codeph" is stored under
            // "ph".
            if (obj.isJsonObject() && criteria.fit(obj.getAsJsonObject())) {
                String baseClass = getBaseClass(obj.getAsJsonObject().get("class").getAsString(), key);
                JsonObject child = preprocess(obj.getAsJsonObject());
                // Merging is needed because distinct tags can share a base class, or a key can
                // already be present.
                appendOrMerge(newJson, baseClass, child);
            } else if (obj.isJsonObject()) {
                JsonObject child = preprocess(obj.getAsJsonObject());
                
                    // Unclassed objects keep their key, so a later duplicate key replaces rather
                    // than merges.
                    newJson.add(key, child);
                
            } else if (obj.isJsonArray()) {
                newJson.add(key, proprocess(obj.getAsJsonArray()));
            } else if (obj.isJsonPrimitive() && obj.getAsJsonPrimitive().isString() && !EXCLUDED.contains(key)) {
                newJson.addProperty(key, obj.getAsString());
            }
        }

        return newJson;
    }

    private static void appendOrMerge(JsonObject obj, String key, JsonElement value) {
        if (obj.has(key)) {
            value = merge(obj.get(key), value);
        }

        obj.add(key, value);
    }

    private static JsonElement merge(JsonElement elem, JsonElement value) {
        // Array values are merged element by element into the accumulated value.
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                elem = merge(elem, e);
            }
        } else if (value.isJsonObject()) {
            // An object is appended when the existing value is an array. When the existing value
            // is an object, the two are merged key by key, recursively.
            if (elem.isJsonArray()) {
                elem.getAsJsonArray().add(value);
            } else if (elem.isJsonObject()) {
                JsonObject obj = elem.getAsJsonObject();
                for (Map.Entry<String, JsonElement> ent : value.getAsJsonObject().entrySet()) {
                    appendOrMerge(obj, ent.getKey(), ent.getValue());
                }
            }
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && elem.isJsonPrimitive()
                && elem.getAsJsonPrimitive().isString()) {
            // Two strings become a two-element array: "a" then "b" gives ["a","b"].
            JsonArray array = new JsonArray();
            array.add(elem);
            array.add(value);
            elem = array;
        } else if (value.isJsonPrimitive() && elem.isJsonArray()) {
            elem.getAsJsonArray().add(value);
        }

        // Any other pairing, such as an object onto a string, keeps the existing value and drops
        // the new one.
        return elem;
    }

    private static String getBaseClass(String clazz, String tag) {
        if (clazz.startsWith(TOPICPREFIX)) {
            // The base class is the token after the prefix, up to the next space or the end: "-
            // map/topicref " gives "topicref".
            int stop = clazz.indexOf(' ', TOPICPREFIX.length());
            if (stop < 0) {
                stop = clazz.length();
            }
            return clazz.substring(TOPICPREFIX.length(), stop);
        } else if (clazz.startsWith(MAPPREFIX)) {
            int stop = clazz.indexOf(' ', MAPPREFIX.length());
            if (stop < 0) {
                stop = clazz.length();
            }
            return clazz.substring(MAPPREFIX.length(), stop);
        } else {
            // A class without a topic or map prefix falls back to the element's own tag.
            return tag;
        }
    }

    /**
     * Unlike object fields, array elements that are not containers are copied unchanged, including
     * numbers and nulls. Objects and nested arrays inside the array are processed recursively, and
     * order is kept.
     */
    private static JsonArray proprocess(JsonArray json) {
        JsonArray newJson = new JsonArray();
        for (JsonElement value : json) {
            if (value.isJsonObject()) {
                newJson.add(preprocess(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                newJson.add(proprocess(value.getAsJsonArray()));
            } else {
                newJson.add(value);
            }
        }
        return newJson;
    }

}
