package com.welneria.framework.util;

import java.util.List;
import java.util.Objects;

/**
 * Texts for labels, titles and file names: capitalization, quoting, padding and lists of words.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static String capitalize(String text) {
        return text == null || text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * A name put into a sentence: a capitalized word is decapitalized, acronyms stay.
     */
    public static String decapitalize(String text) {
        return StringUtils.decapitalize(text);
    }

    public static String formatLabel(String text) {
        return decapitalize(text);
    }

    /**
     * Each word capitalized, as in a title.
     */
    public static String toTitleCase(String text) {
        return StringUtils.capitalizeWords(text);
    }

    public static String formatTitle(String text) {
        return toTitleCase(text);
    }

    /**
     * The name of a class for display: fully qualified or simple, with "$" of nested classes as
     * "." if asked for.
     */
    public static String formatName(String className, boolean qualified, boolean keepDollar) {
        String name = qualified ? className : className.substring(className.lastIndexOf('.') + 1);
        return keepDollar ? name : name.replace('$', '.');
    }

    public static String quote(String text) {
        return "\"" + text + "\"";
    }

    public static String pad(String text, char pad, int width) {
        return StringUtils.padLeft(text, pad, width);
    }

    public static boolean isSame(String a, String b) {
        return Objects.equals(a, b);
    }

    public static int countOccurrences(char c, String text) {
        return StringUtils.countChar(c, text);
    }

    /**
     * The text usable as a file name: characters that file systems do not allow become
     * underscores.
     */
    public static String toFileName(String text) {
        return StringUtils.sanitizeFileName(text, false);
    }

    /**
     * Appends the words to the text as a list: "a", "a and b", "a, b and c".
     */
    public static void joinList(List<String> words, StringBuilder text) {
        for (int i = 0; i < words.size(); i++) {
            if (i > 0) {
                text.append(i == words.size() - 1 ? " and " : ", ");
            }
            text.append(words.get(i));
        }
    }
}
