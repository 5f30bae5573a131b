package com.ixdevo.abb.model;

/**
 * One way to find a stream, from the remote config. "api" and "record" are built in; any other
 * name is a page, at url (a format taking the video id), that WebviewLoader opens.
 */
public class ExtractorConfig {
    public String name;
    public boolean encrypted;
    public String url;
}
