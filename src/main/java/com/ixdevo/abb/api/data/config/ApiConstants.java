package com.ixdevo.abb.api.data.config;

/**
 * Where SearchClient's direct search goes and the keys it reads the answer under, from the remote
 * config.
 */
public class ApiConstants {
    public String domain;
    public String searchUrlFormat;
    public String requestFlagHeader;
    public String clientVersionHeader;
    public String contentsKey;
    public String resultsRendererKey;
    public String sectionListKey;
    public String itemSectionKey;
    public String continuationsKey;
    public String suggestionTextKey;
    public String pingUrl;
    public String homeUrl;
    public String clientVersion;
}
