package com.ixdevo.abb.extractor.libs.json.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses text into a JsonNode (object) or a JsonArray (array) with Android's org.json. Its
 * tokener already accepts lenient input, so the strict and the lenient parser are one.
 */
public class JsonParser {

    private static final JsonParser INSTANCE = new JsonParser();

    public static JsonParser getInstance() {
        return INSTANCE;
    }

    public static JsonParser getLenient() {
        return INSTANCE;
    }

    public Object parse(String text) throws JsonParseException {
        Object value;
        try {
            value = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            throw new JsonParseException("Invalid JSON", e);
        }
        if (value instanceof JSONObject) return new JsonNode((JSONObject) value);
        if (value instanceof JSONArray) return new JsonArray((JSONArray) value);
        throw new JsonParseException("Not a JSON object or array", null);
    }
}
