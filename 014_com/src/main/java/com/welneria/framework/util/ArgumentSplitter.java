package com.welneria.framework.util;

import java.util.List;

/**
 * Splits command lines into arguments and joins them again with quotes, and prepares names for
 * the texts they are put into.
 */
public final class ArgumentSplitter {

    private ArgumentSplitter() {
    }

    // ---- command lines

    /**
     * Adds the space-separated arguments of the command line to the list; spaces inside quotes
     * do not separate.
     */
    public static void split(List<String> arguments, String commandLine) {
        StringUtils.addQuotedTokens(arguments, commandLine, " ");
    }

    public static void splitArguments(List<String> arguments, String commandLine) {
        split(arguments, commandLine);
    }

    /**
     * The arguments, each in quotes, separated by spaces.
     */
    public static String join(String[] arguments) {
        return StringUtils.quoteAll(arguments);
    }

    public static String join(List<String> arguments) {
        return StringUtils.quoteList(arguments);
    }

    public static String join(List<?> items, String separator) {
        return StringUtils.join(items, separator);
    }

    // ---- names in texts

    /**
     * A camel-case key as words: "payloadClass" becomes "payload class".
     */
    public static String split(String key) {
        return key.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
    }

    /**
     * A name put into a sentence: a capitalized word is decapitalized, acronyms stay.
     */
    public static String escape(String name) {
        return StringUtils.decapitalize(name);
    }

    public static String escapeArgument(String name) {
        return escape(name);
    }

    public static String forDescription(String name) {
        return escape(name);
    }

    public static String prepare(String name) {
        return escape(name);
    }

    public static String format(String name) {
        return escape(name);
    }

    public static String quoteText(String name) {
        return escape(name);
    }

    public static String toDisplayName(String name) {
        return escape(name);
    }

    public static String toDisplayText(String name) {
        return escape(name);
    }

    public static String quoteHtml(String name) {
        return escapeHtml(escape(name));
    }

    public static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Letters, digits and underscores only, usable as an XML name.
     */
    public static String toIdentifier(String name) {
        String id = name.replaceAll("[^a-zA-Z0-9_]", "");
        if (id.matches("(?i)^xml.*") || id.matches("^[0-9].*")) {
            id = "_" + id;
        }
        return id;
    }

    // ---- plain string helpers

    public static String replace(String text, String target, String replacement) {
        return StringUtils.replaceAll(text, target, replacement);
    }

    public static String repeat(CharSequence text, int times) {
        return StringUtils.repeat(text.toString(), times);
    }

    public static int countChar(char c, String text) {
        return StringUtils.countChar(c, text);
    }

    public static String padLeft(String text, char pad, int width) {
        return StringUtils.padLeft(text, pad, width);
    }

    public static String truncate(String text, int maxLength) {
        return StringUtils.truncateWithEllipsis(text, maxLength);
    }

    /**
     * The text broken into lines of at most the width, each after the prefix.
     */
    public static String wrap(String text, int width, String prefix) {
        return com.welneria.framework.platform.StringUtils.wrapText(text, width, prefix);
    }
}
