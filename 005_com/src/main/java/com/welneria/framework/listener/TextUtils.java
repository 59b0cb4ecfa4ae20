/*
 * String helpers for case changes, prefix removal, word wrapping, ellipsis shortening of text and
 * file paths, quote-aware splitting, joining and space escaping. All split methods funnel through
 * tokenize, whose SplitEntry results the list variants reduce to plain strings. Only decapitalize
 * consults shared application state: it skips its change when the application services report
 * localization.
 */
package com.welneria.framework.listener;

import com.welneria.framework.CommonApplicationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class TextUtils {

    public static String decapitalize(String text) {
        return decapitalize(text, false);
    }

    /**
     * The localization check runs before the null check, so a localized application gets any input
     * back as is, null included, unless test is true. Only a leading capital followed by a
     * lowercase letter is lowered: Name becomes name, while URL stays URL. Strings shorter than
     * two characters are lowercased whole.
     */
    public static String decapitalize(String text, boolean test) {
        CommonApplicationServices applicationServices = CommonApplicationServices.getInstance();
        if (!test && applicationServices != null && applicationServices.isLocalized()) {
            return text;
        }

        if (text == null) {
            return null;
        }

        if (text.length() < 2) {
            return text.toLowerCase();
        }

        if (Character.isUpperCase(text.charAt(0)) && Character.isLowerCase(text.charAt(1))) {
            StringBuilder tmp = new StringBuilder();
            tmp.append(Character.toLowerCase(text.charAt(0)));
            tmp.append(text.substring(1));
            return tmp.toString();
        }
        return text;
    }

    public static String removePrefix(String text, String prefix) {
        if (text.startsWith(prefix)) {
            return text.substring(prefix.length());
        } else {
            return text;
        }
    }

    public static String wrapText(String text, int maxWidth, String indent) {
        return wrapText(text, maxWidth, indent, true);
    }

    /**
     * Wraps at maxWidth characters per line, not counting the indent. Each space, comma and path
     * separator is a token of its own. A token that does not fit starts a new line, but if the
     * line is under half full the token is first split to fill it. With maxWidth 10, hello plus a
     * space reaches 6 and world would make 11, so world moves to the next line.
     */
    public static String wrapText(String text, int maxWidth, String indent, boolean firstLine) {
        if (indent == null) {
            indent = "";
        }
        StringBuilder np = new StringBuilder(firstLine ? indent : "");
        StringTokenizer st = new StringTokenizer(text, " ," + File.pathSeparator, true);
        int len = 0;
        while (st.hasMoreTokens()) {
            String curr = st.nextToken();
            do {
                if (len + curr.length() > maxWidth) {
                    if (len < maxWidth / 2) {
                        np.append(curr, 0, maxWidth - len);
                        curr = curr.substring(maxWidth - len);
                    }
                    np.append('\n');
                    np.append(indent);
                    len = 0;
                } else {
                    // Trimming at line start drops the space token that caused the break, so
                    // continuation lines do not open with a blank.
                    if (len == 0) {
                        curr = curr.trim();
                    }
                    np.append(curr);
                    len += curr.length();
                    curr = null;
                }
            } while (curr != null);
        }
        return np.toString();
    }

    /**
     * Keeps both ends with ... between them, so the result is exactly max long. For length 20 and
     * max 10, 7 characters remain, with leftEnd 6 and rightEnd 7. The first 4 and last 3
     * characters then surround the dots.
     */
    public static String abbreviateMiddle(String text, int max) {
        int len = text.length();
        if (len <= max) {
            return text;
        }
        max -= 3;
        int leftEnd = (len - max) / 2;
        int rightEnd = len - max - leftEnd;
        StringBuilder np = new StringBuilder();
        np.append(text, 0, len / 2 - leftEnd);
        np.append("...");
        np.append(text.substring(len / 2 + rightEnd));

        return np.toString();
    }

    /**
     * Null gives null; otherwise a non-empty string is expected, and only its first character is
     * raised.
     */
    public static String capitalize(String text) {
        if (text == null) {
            return null;
        }
        if (Character.isUpperCase(text.charAt(0))) {
            return text;
        } else {
            StringBuilder tmp = new StringBuilder();
            tmp.append(Character.toUpperCase(text.charAt(0)));
            tmp.append(text.substring(1));
            return tmp.toString();
        }
    }

    /**
     * Collects components from the root to the file; the nameless root contributes its path, minus
     * the trailing separator. Components are kept alternately from the front and the back until a
     * front one would pass maxLen, and that front one is still kept. For
     * /home/user/projects/app/src/Main.java with maxLen 20, the result is
     * /home/user/.../src/Main.java.
     */
    public static String abbreviatePath(File path, int maxLen) {
        List<String> parts = new ArrayList<>();
        File p = path;
        while (p != null) {
            String name = p.getName();
            if (name.length() == 0) {
                name = p.getPath();
            }
            if (name.endsWith(File.separator)) {
                name = name.substring(0, name.length() - File.separator.length());
            }
            parts.add(name);
            p = p.getParentFile();
        }
        Collections.reverse(parts);

        boolean[] abbrev = new boolean[parts.size()];
        int width = 0;
        for (int front = 0, back = parts.size() - 1; front <= back; front++, back--) {
            abbrev[front] = true;
            int tmp = width + parts.get(front).length() + 1;
            // The first and last components are kept whatever maxLen is. When front and back meet,
            // the loop ends after marking that single middle component.
            if (tmp > maxLen && front > 0 || front == back) {
                break;
            }

            abbrev[back] = true;
            width = tmp + parts.get(back).length() + 1;
        }

        StringBuilder sb = new StringBuilder();

        boolean lastWasAbbreviation = false;
        // A true entry marks a kept component; a run of dropped ones collapses into a single
        // separator and ellipsis.
        for (int i = 0; i < abbrev.length; i++) {
            if (abbrev[i]) {
                if (i > 0) {
                    sb.append(File.separator);
                }
                sb.append(parts.get(i));
            } else if (!lastWasAbbreviation) {
                sb.append(File.separator);
                sb.append("...");
                lastWasAbbreviation = true;
            }
        }
        return sb.toString();
    }

    public static List<String> split2(String tmp) {
        List<String> parts = new ArrayList<>();
        splitInto(parts, tmp, " ");
        return parts;
    }

    public static void splitInto(List<String> parts, String tmp) {
        splitInto(parts, tmp, " ");
    }

    public static void splitInto(List<String> parts, String tmp, String delims) {
        List<SplitEntry> tokens = new ArrayList<>();
        tokenize(tokens, tmp, delims);

        for (SplitEntry token : tokens) {
            parts.add(token.value);
        }
    }

    public static List<SplitEntry> splitTokens(String tmp) {
        List<SplitEntry> tokens = new ArrayList<>();
        tokenize(tokens, tmp, " ");
        return tokens;
    }

    /**
     * Quote characters toggle quoted mode and are never output, and delimiters inside quotes stay
     * as text. A closing quote emits a quoted entry only if text was gathered, so an empty pair
     * yields nothing. Text just before an opening quote is not flushed: ab"c d" gives one quoted
     * entry, abc d. Text left after an unclosed quote is emitted unquoted.
     */
    public static void tokenize(List<SplitEntry> parts, String tmp, String delims) {

        StringTokenizer st = new StringTokenizer(tmp, delims + "\"", true);
        boolean inQuotes = false;
        StringBuilder np = new StringBuilder();
        while (st.hasMoreTokens()) {
            String curr = st.nextToken();

            if (curr.equals("\"")) {
                if (inQuotes && np.length() > 0) {
                    parts.add(new SplitEntry(true, np.toString()));
                    np.setLength(0);
                }
                inQuotes = !inQuotes;
            } else if (!delims.contains(curr)) {
                np.append(curr);
            } else if (inQuotes) {
                np.append(curr);
            } else {
                if (np.length() > 0) {
                    parts.add(new SplitEntry(false, np.toString()));
                    np.setLength(0);
                }
            }
        }
        if (np.length() > 0) {
            parts.add(new SplitEntry(false, np.toString()));
        }
    }

    /**
     * The separator goes before a part only once something has been written.
     */
    public static String join(String joinText, Iterable<String> parts) {
        StringBuilder np = new StringBuilder();
        for (String p : parts) {
            if (np.length() > 0) {
                np.append(joinText);
            }
            np.append(p);
        }
        return np.toString();
    }

    public static class SplitEntry {

        private boolean quoted;
        private String value;

        public SplitEntry(boolean quoted, String value) {
            this.quoted = quoted;
            this.value = value;
        }

        public boolean isQuoted() {
            return quoted;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "SplitEntry{" +
                    "quoted=" + quoted +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    /**
     * Only space characters become %20; every other character is copied unchanged.
     */
    public static String encodeSpaces(String url2) {
        StringBuilder np = new StringBuilder();
        int len = url2.length();
        for (int i = 0; i < len; i++) {
            if ((url2.charAt(i) == ' ')) {
                np.append("%20");
            } else {
                np.append(url2.charAt(i));
            }
        }
        return np.toString();
    }
}
