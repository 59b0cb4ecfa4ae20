// Stand-in for the installer runtime's com.install4j.runtime.util.Base64 (not the real product): only the members this project calls.
package com.install4j.runtime.util;

/**
 * Base64 coding: the standard alphabet, and a variant for file names and URLs ("-" and "_", no
 * padding).
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    public static String encodeForFiles(byte[] data) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] decodeForFiles(String text) {
        return java.util.Base64.getUrlDecoder().decode(text.trim());
    }
}
