package com.ixdevo.abb.extractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex helper for scraping values out of page text.
 */
public class RegexUtil {

    /**
     * Group 1 of the first match. DOTALL lets a match span lines, so an object assigned in a
     * script is found even when its JSON is spread over several lines.
     */
    public static String find(String pattern, String input) throws RegexException {
        Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL).matcher(input);
        if (!matcher.find()) throw new RegexException("No match for " + pattern);
        return matcher.group(1);
    }

    public static class RegexException extends Exception {
        public RegexException(String message) {
            super(message);
        }
    }
}
