// Stand-in for the installer runtime's com.install4j.runtime.util.HtmlTextHelper (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTextHelper {

    private static final Pattern LINE_BREAK_TAGS = Pattern.compile("(?i)<\\s*(br|/p|/div|/li|/h[1-6]|/tr)\\b[^>]*>");
    private static final Pattern TAGS = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    private HtmlTextHelper() {
    }

    /**
     * The plain text of an HTML fragment: line breaks for breaking tags, other tags removed,
     * entities decoded.
     */
    public static String formatTextWithoutHtmlTags(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>", "");
        text = text.replaceAll("[\\r\\n]+", " ");
        text = LINE_BREAK_TAGS.matcher(text).replaceAll("\n");
        text = TAGS.matcher(text).replaceAll("");
        Matcher matcher = NUMERIC_ENTITY.matcher(text);
        StringBuilder decoded = new StringBuilder();
        while (matcher.find()) {
            int codePoint = Integer.parseInt(matcher.group(2), matcher.group(1).isEmpty() ? 10 : 16);
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        matcher.appendTail(decoded);
        text = decoded.toString()
                .replace("&nbsp;", "\u00a0")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
        return text.replaceAll("(?m)^[ \\t]+|[ \\t]+$", "").trim();
    }
}
