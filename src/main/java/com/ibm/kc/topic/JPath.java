package com.ibm.kc.topic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class <code>JPath</code> is a class that executes JPath query over a JsonObject. Currently it has only limited support to the JPath and
 * retrieving the element of a Json. Those limitations includes
 * <ul>
 * <li>Only single element retrieval is supported. E.g. cannot get all elements from /data/text where text is an array object.</li>
 * <li>Only child operator(.) is supported. No wildcard, no recursive descendant operator, no conditional operator and etc.</li>
 * <li>Only array of element is supported. No array of array.</li>
 * <li>Once an array path is found, it is considered the top-level array and extracted. So, if there is a chain of arrays (such as
 * [0][0][0]), only the last one is extracted.</li>
 * </ul>
 * 
 */
final class JPath {

    private static final Logger logger = LoggerFactory.getLogger(JPath.class);

    /**
     * A segment is a key optionally followed by [n] indexes. Only the last index is captured, e.g.
     * "items[0][2]" gives key "items" and index "2".
     */
    private static final Pattern PATTERN_JPATH = Pattern.compile("^([^\\[\\]]*)(\\[(\\d+)\\])*?$");

    private JPath() {
    }

    public static JsonElement getObject(JsonObject json, String path) {
        // Segments are split on '.', so keys that contain '.' cannot be addressed.
        Queue<String> queue = new LinkedList<String>(Arrays.asList(path.split("\\.")));

        JsonElement curObj = json;

        while (!queue.isEmpty()) {
            String curPath = queue.poll();
            Matcher match = PATTERN_JPATH.matcher(curPath);

            if (!match.matches()) {
                logger.warn("Unrecognized JPath segment: {}", curPath);
                break;
            }
            // Descending through anything other than an object yields null.
            if(curObj == null || !curObj.isJsonObject()){
                curObj = null;
                break;
            }

            String key = match.group(1);
            curObj = curObj.getAsJsonObject().get(key);

            if (curObj == null) {
                break;
            }

            int i = 3;
            while (i <= match.groupCount() && match.group(i) != null && curObj != null) {
                if (!curObj.isJsonArray()) {
                    curObj = null;
                    break;
                }
                // An index past the end of the array throws instead of returning null.
                curObj = curObj.getAsJsonArray().get(Integer.parseInt(match.group(i)));
                i += 2;
            }
        }

        return curObj;
    }

    /**
     * Returns "" when nothing is found and string primitives without quotes. Any other element is
     * returned as its JSON text.
     */
    public static String getValue(JsonObject json, String path) {
        JsonElement obj = getObject(json, path);
        if (obj == null) {
            return "";
        } else if (obj.isJsonPrimitive() && obj.getAsJsonPrimitive().isString()) {
            return obj.getAsJsonPrimitive().getAsString();
        } else {
            return obj.toString();
        }
    }

    /**
     * Resolves the path one segment per level, breadth-first. Array values are flattened so that
     * each element continues on its own. Returns full paths such as "a.b[1].c", which getValue can
     * read back.
     */
    public static String[] getPaths(JsonObject json, String path) {
        Map<JsonElement, String> keyMap = new HashMap<JsonElement, String>();
        keyMap.put(json, "$");

        Queue<JsonElement> workingQueue = new LinkedList<JsonElement>(Arrays.asList(json));
        Queue<String> pathToCheck = new LinkedList<String>(Arrays.asList(path.split("\\.")));

        while (!pathToCheck.isEmpty()) {
            String curPath = pathToCheck.poll();

            // Fixes how many nodes belong to the current level; nodes that expand adds are handled
            // with the next segment.
            int count = workingQueue.size();

            while (count-- > 0) {
                expand(workingQueue.poll(), workingQueue, curPath, keyMap);
            }
        }

        String[] result = new String[workingQueue.size()];

        for (int i = 0; i < result.length; i++) {
            // Drops the leading "$." root marker, e.g. "$.a.b[0]" becomes "a.b[0]".
            result[i] = keyMap.get(workingQueue.poll()).substring(2);
        }

        return result;

    }

    /**
     * @param node
     *            The node to check
     * @param workingQueue
     *            The working queue to scan for expanded node.
     * @param curPath
     *            The current path to expand.
     * @param keyMap
     *            The map to record key of element.
     */
    private static void expand(JsonElement node, Queue<JsonElement> workingQueue, String curPath, Map<JsonElement, String> keyMap) {
        Matcher match = PATTERN_JPATH.matcher(curPath);

        if (!match.matches()) {
            logger.warn("Unrecognized JPath segment: {}", curPath);
            return;
        }

        String key = match.group(1);

        // Non-objects and objects lacking the key are removed from the working set.
        if (!node.isJsonObject() || !node.getAsJsonObject().has(key)) {
            return;
        }

        JsonObject json = node.getAsJsonObject();
        String basePath = keyMap.get(node);

        JsonElement obj = json.get(key);

        int i = 3;
        while (i <= match.groupCount() && match.group(i) != null) {
            if (!obj.isJsonArray()) {
                return;
            }

            obj = obj.getAsJsonArray().get(Integer.parseInt(match.group(i)));

            i += 2;
        }

        // Records the path before arrays are flattened. expandArray then appends "[i]" for each
        // element.
        keyMap.put(obj, basePath + "." + key + (match.group(2) != null ? match.group(2) : ""));
        expandArray(obj, workingQueue, keyMap);

    }

    /**
     * Nested arrays are unwrapped down to their non-array elements, each with its index suffix.
     * For example, [[x]] records x under "...[0][0]".
     */
    private static void expandArray(JsonElement obj, Queue<JsonElement> workingQueue, Map<JsonElement, String> keyMap) {
        Queue<JsonElement> queue = new LinkedList<JsonElement>();
        queue.offer(obj);
        while (!queue.isEmpty()) {
            JsonElement curObj = queue.poll();
            String pathBase = keyMap.get(curObj);
            if (curObj.isJsonArray()) {
                for (int i = 0; i < curObj.getAsJsonArray().size(); i++) {
                    JsonElement child = curObj.getAsJsonArray().get(i);
                    keyMap.put(child, pathBase + "[" + i + "]");
                    queue.offer(child);
                }
            } else {
                workingQueue.offer(curObj);
            }
        }
    }

    /**
     * Each path is resolved again through getValue, so string values come back without quotes.
     */
    public static String[] getValues(JsonObject json, String path) {
        String[] result = getPaths(json, path);

        for (int i = 0; i < result.length; i++) {
            result[i] = getValue(json, result[i]);
        }
        return result;
    }
}
