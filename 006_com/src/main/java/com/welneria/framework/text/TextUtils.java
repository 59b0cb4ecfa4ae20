package com.welneria.framework.text;

import java.util.List;

/**
 * Texts for labels and messages: HTML escaping and lists of words joined in a sentence.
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
