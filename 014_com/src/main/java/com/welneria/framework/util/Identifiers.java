package com.welneria.framework.util;

import com.welneria.framework.listener.ListUtil;

import javax.lang.model.SourceVersion;

/**
 * Conversions of names and texts into identifiers, display texts and URLs.
 */
public class Identifiers {

    private Identifiers() {
    }

    /**
     * See {@link ListUtil#toIdentifier(String)}.
     */
    public static String toIdentifier(String name) {
        return ListUtil.toIdentifier(name);
    }

    /**
     * True for a legal Java identifier that is not a keyword or literal.
     */
    public static boolean isJavaIdentifier(String value) {
        return value != null && SourceVersion.isIdentifier(value) && !SourceVersion.isKeyword(value);
    }

    public static String getStackTrace(Throwable t) {
        return ListUtil.stackTraceToString(t);
    }

    /**
     * Pads on the left with c to the given length, e.g. ("a", '0', 2) gives "0a".
     */
    public static String pad(String value, char c, int length) {
        return ListUtil.padLeft(value, c, length);
    }

    /**
     * Null gives an empty text; otherwise surrounding white space is removed and runs of white
     * space become single spaces.
     */
    public static String normalize(String label) {
        if (label == null) {
            return "";
        }
        return label.trim().replaceAll("\\s+", " ");
    }

    /**
     * The plain text of a formatted (HTML) name: tags are removed and the basic entities
     * replaced.
     */
    public static String toDisplayText(String formatted) {
        if (formatted == null) {
            return null;
        }
        return formatted.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    /**
     * URLs of the documentation are given relative to the documentation folder; they are put
     * below docFolder unless they are absolute or already start with it.
     */
    public static String resolveDocUrl(String url, String docFolder) {
        if (url == null || url.contains("://") || url.startsWith(docFolder)) {
            return url;
        }
        return docFolder + (url.startsWith("/") ? url.substring(1) : url);
    }
}
