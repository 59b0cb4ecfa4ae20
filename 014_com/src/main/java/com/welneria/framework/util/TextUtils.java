package com.welneria.framework.util;

import java.util.List;

/**
 * Texts for labels: capitalization, class names, quoting and lists of words.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static String capitalize(String text) {
        return text == null || text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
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
