/*
 * Static checks that treat null and empty alike for strings, JSON objects and arrays, plus a
 * lookup passed on to JsonNode.getString.
 */
package com.ixdevo.abb.extractor;

import com.ixdevo.abb.extractor.libs.json.core.JsonArray;
import com.ixdevo.abb.extractor.libs.json.core.JsonNode;

/**
 * Null-or-empty checks for text and JSON values.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(JsonNode node) {
        return node == null || node.isEmpty();
    }

    public static boolean isEmpty(JsonArray array) {
        return array == null || array.isEmpty();
    }

    /**
     * The node must not be null; a missing key or a JSON null gives null.
     */
    public static String getString(JsonNode node, String key) {
        return node.getString(key);
    }
}
