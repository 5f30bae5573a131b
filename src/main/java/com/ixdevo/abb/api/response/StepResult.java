package com.ixdevo.abb.api.response;

/**
 * One step of the "api" extractor; the step with action "download" carries the url.
 */
public class StepResult {
    public boolean success;
    public String action;
    public String url;
}
