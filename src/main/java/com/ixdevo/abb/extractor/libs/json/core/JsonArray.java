package com.ixdevo.abb.extractor.libs.json.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSON array. Iteration gives objects as JsonNode, arrays as JsonArray and other values as they are.
 */
public class JsonArray implements Iterable<Object> {

    final JSONArray array;

    JsonArray(JSONArray array) {
        this.array = array != null ? array : new JSONArray();
    }

    /**
     * An empty node when the index is out of range or holds no object.
     */
    public JsonNode getObject(int index) {
        return new JsonNode(array.optJSONObject(index));
    }

    public int size() {
        return array.length();
    }

    public boolean isEmpty() {
        return array.length() == 0;
    }

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < array.length();
            }

            @Override
            public Object next() {
                Object value = array.opt(index++);
                if (value instanceof JSONObject) return new JsonNode((JSONObject) value);
                if (value instanceof JSONArray) return new JsonArray((JSONArray) value);
                return value;
            }
        };
    }
}
