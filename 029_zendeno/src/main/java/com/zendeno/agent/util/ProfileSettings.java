package com.zendeno.agent.util;

public class ProfileSettings {
    public static final WildcardMatcher DEFAULT_OPTIONS = new WildcardMatcher(false, true);

    public static boolean matchesWithOptions(String pattern, String text, WildcardMatcher options) {
        try {
            return matches(pattern, text, !options.caseSensitive, !options.defaultStartsWith);
        } catch (Throwable e) {
            return false;
        }
    }

    // Without requireFullMatch, a pattern that ends before the text matches as a prefix.
    public static boolean matches(String pattern, String text, boolean ignoreCase, boolean requireFullMatch) {
        int patternIndex = 0;
        int textLength = text.length();

        int patternLength;
        int textIndex = 0;
        for (patternLength = pattern.length(); charAtNormalized(text, textIndex, textLength, ignoreCase) != 0; ++textIndex) {
            switch ((char) charAtNormalized(pattern, patternIndex, patternLength, ignoreCase)) {
                case '*':
                    do {
                        ++patternIndex;
                    } while (charAtNormalized(pattern, patternIndex, patternLength, ignoreCase) == '*');

                    if (charAtNormalized(pattern, patternIndex, patternLength, ignoreCase) == 0) {
                        return true;
                    }

                    while (charAtNormalized(text, textIndex, textLength, ignoreCase) != 0) {
                        if (matches(pattern.substring(patternIndex), text.substring(textIndex), ignoreCase, true)) {
                            return true;
                        }

                        ++textIndex;
                    }

                    return false;
                case '?':
                    requireFullMatch = true;
                    break;
                default:
                    if (charAtNormalized(text, textIndex, textLength, ignoreCase) != charAtNormalized(pattern, patternIndex, patternLength, ignoreCase)) {
                        if (charAtNormalized(pattern, patternIndex, patternLength, ignoreCase) == 0 && !requireFullMatch) {
                            return true;
                        }

                        return false;
                    }
                    break;
            }

            ++patternIndex;
        }

        for (; charAtNormalized(pattern, patternIndex, patternLength, ignoreCase) == '*'; ++patternIndex) {
            ;
        }

        return charAtNormalized(pattern, patternIndex, patternLength, ignoreCase) == 0;
    }

    private static char charAtNormalized(String text, int index, int length, boolean ignoreCase) {
        if (index < length) {
            char ch = text.charAt(index);
            return ignoreCase ? toLowerAscii(ch) : ch;
        } else {
            return '\u0000';
        }
    }

    public static String normalize(String text) {
        StringBuilder builder = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); ++i) {
            builder.append(toLowerAscii(text.charAt(i)));
        }

        return builder.toString();
    }

    protected static char toLowerAscii(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            ch = (char)(ch + 32);
        }

        return ch;
    }

    public static class WildcardMatcher {
        private boolean caseSensitive;
        private boolean defaultStartsWith;

        public WildcardMatcher(boolean caseSensitive, boolean defaultStartsWith) {
            this.caseSensitive = caseSensitive;
            this.defaultStartsWith = defaultStartsWith;
        }

        public boolean isCaseSensitive() {
            return this.caseSensitive;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (other != null && this.getClass() == other.getClass()) {
                WildcardMatcher options = (WildcardMatcher)other;
                return this.caseSensitive == options.caseSensitive && this.defaultStartsWith == options.defaultStartsWith;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "Options{caseSensitive=" + this.caseSensitive + ", defaultStartsWith=" + this.defaultStartsWith + '}';
        }
    }
}
