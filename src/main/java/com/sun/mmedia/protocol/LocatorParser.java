/*
 * Splits a parameter string on & and hands out its key=value pairs one at a time, keeping the
 * value of the last key read.
 */
package com.sun.mmedia.protocol;

/**
 * Reads the key=value pairs of a string such as "encoding=png&width=160" in order.
 */
public class LocatorParser {
    private final String[] pairs;
    private int next;
    private String value;

    public LocatorParser(String s) {
        pairs = s.split("&");
    }

    /** Returns the next key, or null when there is none. */
    public String getParameter() {
        if (next >= pairs.length) {
            return null;
        }
        String pair = pairs[next++];
        int eq = pair.indexOf('=');
        // A pair without = yields the whole pair as the key and an empty value. getValue before
        // the first getParameter returns null.
        value = (eq < 0) ? "" : pair.substring(eq + 1);
        return (eq < 0) ? pair : pair.substring(0, eq);
    }

    /** Returns the value of the key last given by getParameter(). */
    public String getValue() {
        return value;
    }
}
