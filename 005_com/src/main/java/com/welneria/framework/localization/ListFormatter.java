/*
 * Joins a list's items into one readable phrase, such as "a, b and c", using localized words. The
 * separator and conjunction come from Messages. join builds a new string by delegating to
 * appendTo, which can also add to a caller's builder.
 */
package com.welneria.framework.localization;

import java.util.List;

public class ListFormatter {

    public enum ListConjunction {
        /**
         * Each word is looked up once, when the enum class initializes, and then stays fixed.
         */
        AND(Messages.getString("list.conjunction.and")),
        OR(Messages.getString("list.conjunction.or"))
        ;

        private final String word;

        private ListConjunction(String word) {
            this.word = word;
        }

        public String getWord() {
            return word;
        }
    }

    public static String join(List<?> list, ListConjunction conjunction) {
        StringBuilder result = new StringBuilder();
        appendTo(list, conjunction, result);
        return result.toString();
    }

    public static void appendTo(List<?> list, ListConjunction conjunction, StringBuilder stringBuilder) {
        int numEntries = list.size();
        for (int i = 0; i < numEntries; i++) {
            // A separator goes before an item only if it is not the first and the builder already
            // holds text. If the first items print as empty, no separator is added.
            if (stringBuilder.length() > 0 && i > 0) {
                // The last item gets the conjunction instead of the item separator. For
                // ["a","b","c"] with AND, the output is "a<sep> b <and> c", and a two-item list
                // gives "a <and> b".
                if (i == numEntries - 1) {
                    stringBuilder.append(" ")
                            .append(conjunction.getWord())
                            .append(" ");
                } else {
                    stringBuilder.append(Messages.getString("list.separator.item"))
                            .append(' ');
                }
            }
            Object o = list.get(i);
            // A null element throws NullPointerException here.
            stringBuilder.append(o.toString());
        }
    }
}
