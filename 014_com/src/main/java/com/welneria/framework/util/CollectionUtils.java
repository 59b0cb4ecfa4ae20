package com.welneria.framework.util;

import java.util.List;

/**
 * Joins and splits lists of words and argument lines, and prepares names for the sentences and
 * titles they are put into.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    // ---- lists

    public static String join(List<?> items, String separator) {
        return StringUtils.join(items, separator);
    }

    /**
     * The space-separated arguments of the line; spaces inside quotes do not separate.
     */
    public static List<String> parseList(String line) {
        return StringUtils.tokenize(line);
    }

    /**
     * Adds the space-separated arguments of the line to the list.
     */
    public static void addArguments(List<String> arguments, String line) {
        StringUtils.addQuotedTokens(arguments, line, " ");
    }

    // ---- names in texts

    public static String capitalize(String text) {
        return TextUtils.capitalize(text);
    }

    /**
     * A name put into a sentence: a capitalized word is decapitalized, acronyms stay.
     */
    public static String uncapitalize(String text) {
        return StringUtils.decapitalize(text);
    }

    public static String formatLabel(String text) {
        return uncapitalize(text);
    }

    public static String toLabel(String text) {
        return uncapitalize(text);
    }

    public static String toDisplayName(String text) {
        return uncapitalize(text);
    }

    public static String toDisplayText(String text) {
        return uncapitalize(text);
    }

    public static String formatText(String text) {
        return uncapitalize(text);
    }

    public static String formatName(String text) {
        return uncapitalize(text);
    }

    public static String formatGroupName(String text) {
        return uncapitalize(text);
    }

    /**
     * Each word capitalized, as in a title.
     */
    public static String formatTitle(String text) {
        return StringUtils.capitalizeWords(text);
    }

    // ---- plain string helpers

    public static String replace(String text, String target, String replacement) {
        return StringUtils.replaceAll(text, target, replacement);
    }

    public static String truncate(String text, int maxLength) {
        return StringUtils.truncateWithEllipsis(text, maxLength);
    }
}
