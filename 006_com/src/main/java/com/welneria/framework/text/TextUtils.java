package com.welneria.framework.text;

import java.util.List;

import com.welneria.framework.util.StringUtils;

/**
 * Texts for labels and messages: capitalization, abbreviation, articles and lists of words
 * joined in a sentence.
 */
public final class TextUtils {

    /**
     * The word before the last item of a list in a sentence.
     */
    public enum Conjunction {
        AND("and"),
        OR("or");

        private final String word;

        Conjunction(String word) {
            this.word = word;
        }

        @Override
        public String toString() {
            return word;
        }
    }

    private TextUtils() {
    }

    public static String capitalize(String text) {
        return com.welneria.framework.util.TextUtils.capitalize(text);
    }

    /**
     * Each word capitalized, as in a title.
     */
    public static String toTitleCase(String text) {
        return StringUtils.capitalizeWords(text);
    }

    /**
     * The text cut to the maximum length, with an ellipsis at the end if it was longer.
     */
    public static String abbreviate(String text, int maxLength) {
        return StringUtils.truncateWithEllipsis(text, maxLength);
    }

    /**
     * The word with "a" or "an" in front of it.
     */
    public static String withIndefiniteArticle(String word) {
        return StringUtils.withIndefiniteArticle(word);
    }

    /**
     * The text with the characters that HTML takes as markup escaped.
     */
    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The words as a list in a sentence: "a", "a or b", "a, b or c".
     */
    public static String joinWords(List<String> words, Conjunction conjunction) {
        StringBuilder text = new StringBuilder();
        appendList(words, text, conjunction);
        return text.toString();
    }

    public static void appendList(List<String> words, StringBuilder text) {
        appendList(words, text, Conjunction.AND);
    }

    private static void appendList(List<String> words, StringBuilder text, Conjunction conjunction) {
        for (int i = 0; i < words.size(); i++) {
            if (i > 0) {
                text.append(i == words.size() - 1 ? " " + conjunction + " " : ", ");
            }
            text.append(words.get(i));
        }
    }
}
