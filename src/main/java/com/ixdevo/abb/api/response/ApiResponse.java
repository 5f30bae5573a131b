/*
 * Stores named values as strings or ints in a single map and reads them back by key. A later put
 * with the same key replaces the earlier value, whatever its type.
 */
package com.ixdevo.abb.api.response;

import java.util.HashMap;
import java.util.Map;

/**
 * One answer of the conversion service, as named values.
 */
public class ApiResponse {

    public boolean success;
    private final Map<String, Object> values = new HashMap<>();

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, int value) {
        values.put(key, value);
    }

    public String get(String key) {
        Object value = values.get(key);
        // Any stored value comes back as text, so an int 5 reads as "5". A missing key gives null.
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = values.get(key);
        // Only values stored as ints count. A key stored as the string "5", or a missing key,
        // reads as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }
}
