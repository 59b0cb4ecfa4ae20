package com.welneria.framework.util;

import java.util.List;

/**
 * Argument lines, joined lists and names for the texts they are put into.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Adds the space-separated arguments of the line to the list; spaces inside quotes do not
     * separate.
     */
    public static void splitArguments(List<String> arguments, String line) {
        StringUtils.addQuotedTokens(arguments, line, " ");
    }

    /**
     * The arguments, each in quotes, separated by spaces.
     */
    public static String joinArguments(String[] arguments) {
        return StringUtils.quoteAll(arguments);
    }

    public static String join(List<?> items, String separator) {
        return StringUtils.join(items, separator);
    }

    /**
     * The text without HTML tags and with the common entities replaced.
     */
    public static String toPlainText(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    /**
     * A name put into a sentence: a capitalized word is decapitalized, acronyms stay.
     */
    public static String uncapitalize(String text) {
        return StringUtils.decapitalize(text);
    }

    public static String toDisplayText(String text) {
        return uncapitalize(toPlainText(text));
    }

    public static String truncate(String text, int maxLength) {
        return StringUtils.truncateWithEllipsis(text, maxLength);
    }
}
