/*
 * Builds the root address of the online Java API documentation for a major version number.
 */
package com.welneria.b.b.settings;

public class JavadocUrls {
    /**
     * Returns e.g. {@code https://docs.oracle.com/javase/6/docs/api/} or {@code https://docs.oracle.com/en/java/javase/11/docs/api/}
     */
    public static String forVersion(int version) {
        // Versions above 10 use the newer path layout; 10 and below, e.g. 8, use the older one.
        if (version > 10) {
            return "https://docs.oracle.com/en/java/javase/" + version + "/docs/api/";

        } else {
            return "https://docs.oracle.com/javase/" + version + "/docs/api/";
        }
    }
}
