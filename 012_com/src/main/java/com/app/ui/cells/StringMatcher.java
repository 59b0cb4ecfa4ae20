package com.app.ui.cells;

import com.welneria.framework.platform.StringUtils;

import java.util.WeakHashMap;

/**
 * Substring and wildcard ({@code *}) matching used by the quick search.
 */
public class StringMatcher {
    /**
     * Caches split wildcard patterns; keys are weak, so entries go away once a pattern string is
     * no longer referenced.
     */
    private static WeakHashMap<String,String[]> patternCache = new WeakHashMap<String, String[]>();
    /**
     * Each thread gets its own scratch position, because the search worker and the event thread
     * can both match at once.
     */
    private static ThreadLocal matchCache = new ThreadLocal() {
        protected Object initialValue() {
            return new MatchPosition();
        }
    };

    private StringMatcher() {}

    /**
     * Tests whether there is a match for string s and Pattern p
     */
    public static boolean matches(String s, String p, boolean ignoreCase) {
        return matchAt(s, p, null, 0, ignoreCase);
    }

    /**
     * Tests whether there is a match for string s and one of the Patterns p
     * in tests
     */
    public static boolean matchesAny(String[] tests, String s, boolean ignoreCase) {
        for (String p : tests) {
            // Unlike matches, the argument order here treats each entry of tests as the text and s
            // as the pattern.
            if (matchAt(p, s, null, 0, ignoreCase))
                return true;
        }
        return false;
    }

    /**
     * Returns whether the string matches the pattern, ignoring
     * anything after the first of the ignored chars.
     *
     * @param str The string to test.
     * @param ignored A list of characters which truncate the string match test.
     * @param pattern The sub-string for which we test.
     *
     * @return True if the string contains the pattern, ignoring trailing text which
     *         follows one of the ignored characters.
     */
    public static boolean matchesBeforeDelimiter(String str, char[] ignored, String pattern, boolean ignoreCase) {

        int strLen = str.length();

        int delimiterIndex = strLen;
        if (ignored != null) {
            for (char ignore : ignored) {
                int index = str.indexOf(ignore);
                if (index != -1) {
                    // The earliest delimiter wins. For example, with '(' and ':' in "a:b(c", the
                    // limit is 1.
                    delimiterIndex = Math.min(index, delimiterIndex);
                }
            }
        }
        MatchPosition mp = (MatchPosition) matchCache.get();
        // The match must end at or before the delimiter, so for "ab:cd" with ':' the pattern "ab"
        // matches but "bc" does not.
        return matchAt(str, pattern, mp, 0, ignoreCase) && MatchPosition.endOf(mp) <= delimiterIndex;
    }

    /**
     * Return the match position of pattern in s.
     */
    public static MatchPosition matchPosition(String s, String pattern, MatchPosition mp, boolean ignoreCase) {
        return findAt(s, pattern, mp, 0, ignoreCase);
    }

    /**
     * Return the match position of pattern in s starting at start.
     */
    public static MatchPosition findAt(String s, String pattern, MatchPosition mp, int start, boolean ignoreCase) {
        if (mp == null) mp = new MatchPosition();
        boolean found = matchAt(s, pattern, mp, start, ignoreCase);
        if (!found) {
            // Marks a miss by setting start and end to -1, which isFound reports as not found.
            MatchPosition.setStart(mp,
                    MatchPosition.setEnd(mp, -1));
        }
        return mp;
    }

    private static boolean matchAt(String s, String pattern, MatchPosition mp, int start, boolean ignoreCase) {
        if (s == null || pattern == null) return false;
        // Any pattern containing '*' is treated as a wildcard pattern.
        if (pattern.indexOf('*') > -1) return matchWildcard(s, pattern, mp, start, ignoreCase);
        int ind = indexOf(s, pattern, start, ignoreCase);
        if (mp != null && ind > -1) {
            MatchPosition.setStart(mp, ind);
            MatchPosition.setEnd(mp, ind+pattern.length());
        }
        return ind > -1;
    }

    private static boolean matchWildcard(String s, String pattern, MatchPosition mp, int start, boolean ignoreCase) {
        String[] matchParts = patternCache.get(pattern);
        if (matchParts == null) {
            // String.split drops trailing empty parts, so "ab*" gives ["ab"]. A leading '*' gives
            // an empty first part, which matches at the start position.
            matchParts = pattern.split("\\*");
            patternCache.put(pattern, matchParts);
        }
        int ind = start;
        int firstInd = -1;
        for (String part : matchParts) {
            // Each part must appear after the previous one. For example, "a*c" in "xabc" spans 1
            // to 4.
            int next = indexOf(s, part, ind, ignoreCase);
            if (next == -1) return false;
            if (firstInd == -1) firstInd = next;
            ind = next + part.length();
        }
        if (mp != null) {
            MatchPosition.setStart(mp, firstInd);
            MatchPosition.setEnd(mp, ind);
        }
        return true;
    }

    private static int indexOf(String s, String italics, int start, boolean ignoreCase) {
        if (ignoreCase) return StringUtils.indexOfIgnoreCase(s, italics, start);
        return s.indexOf(italics, start);
    }

    public static class MatchPosition {
        private int start;
        private int end;

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public boolean isFound() {
            // A default MatchPosition (0, 0) counts as found until a search sets -1.
            return start > -1 && end > -1;
        }

        static int endOf(MatchPosition mp) {
            return mp.end;
        }

        static int setStart(MatchPosition mp, int val) {
            return mp.start = val;
        }

        static int setEnd(MatchPosition mp, int val) {
            return mp.end = val;
        }
    }
}
