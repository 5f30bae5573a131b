/*
 * Wraps an org.json object and swaps null for an empty one, so chained lookups such as
 * get(a).get(b) run on without null checks.
 */
package com.ixdevo.abb.extractor.libs.json.core;

import org.json.JSONObject;

/**
 * A JSON object. A missing key gives an empty node or array, or null for a value.
 */
public class JsonNode {

    final JSONObject object;

    JsonNode(JSONObject object) {
        this.object = object != null ? object : new JSONObject();
    }

    public JsonNode get(String key) {
        return new JsonNode(object.optJSONObject(key));
    }

    public JsonArray getArray(String key) {
        return new JsonArray(object.optJSONArray(key));
    }

    public String getString(String key) {
        // Missing keys and JSON null both give null; other values come back as text, for example 5
        // as "5".
        return object.isNull(key) ? null : object.optString(key);
    }

    public Number getNumber(String key) {
        Object value = object.opt(key);
        // A numeric string such as "5" is not a Number, so it gives null.
        return value instanceof Number ? (Number) value : null;
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public boolean isEmpty() {
        return object.length() == 0;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
