package com.ixdevo.abb.api.data;

import com.ixdevo.abb.util.SearchClient;

import java.util.ArrayList;

/**
 * The backend's answer for a list or a proxied search.
 */
public class ApiResult {
    public boolean success;
    public ArrayList<SearchClient.SearchResultItem> items = new ArrayList<>();
}
