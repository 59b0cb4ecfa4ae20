package com.welneria.framework.platform;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Collection of static string methods.
 */
public class StringUtils {

    private StringUtils() {
    }


    /**
     * Returns true unless 'actualVersion' is higher than 'requiredVersion'
     * or a part of a version can't be parsed. Versions starting with '@'
     * always match.
     */
    public static boolean isVersionCompatible(String requiredVersion, String actualVersion) {

        // The '@' check comes before any parsing, so an unparsed placeholder version never fails
        // the check.
        if (requiredVersion.startsWith("@") || actualVersion.startsWith("@")) {
            return true;
        }

        // remove 'pre' from versions like '5pre'
        if (requiredVersion.endsWith("pre")) {
            requiredVersion =
                    requiredVersion.substring(0, requiredVersion.length() - "pre".length());
        }
        if (actualVersion.endsWith("pre")) {
            actualVersion =
                    actualVersion.substring(0, actualVersion.length() - "pre".length());
        }

        // The dots are returned as tokens (returnDelims true), so each pass reads one number and
        // then skips one dot.
        StringTokenizer requiredTokenizer = new StringTokenizer(requiredVersion, ".", true);
        StringTokenizer actualTokenizer = new StringTokenizer(actualVersion, ".", true);
        while (requiredTokenizer.hasMoreTokens() || actualTokenizer.hasMoreTokens()) {
            int requiredValue = 0;
            int actualValue = 0;
            try {
                // A missing part counts as 0. For example, required "5" and actual "5.0.1" compare
                // 5=5, then 0<0 is false, then 0<1 is true, so the result is false.
                requiredValue = (requiredTokenizer.hasMoreTokens() ? Integer.parseInt(requiredTokenizer.nextToken()) : 0);
                actualValue = (actualTokenizer.hasMoreTokens() ? Integer.parseInt(actualTokenizer.nextToken()) : 0);
            }
            catch (NumberFormatException nfe) {
                return false;
            }
            // The first part that differs decides the result; equal versions return true.
            if (actualValue > requiredValue) {
                return false;
            }
            if (actualValue < requiredValue) {
                return true;
            }
            // skip the dot
            if (requiredTokenizer.hasMoreTokens()) {
                requiredTokenizer.nextToken();
            }
            if (actualTokenizer.hasMoreTokens()) {
                actualTokenizer.nextToken();
            }
        }
        return true;
    }

    /**
     * Breaks at spaces, commas and the path separator, which are kept as tokens. Each new line
     * gets the prefix, and leading blanks on a line are trimmed.
     */
    public static String wrapText(String text, int width, String prefix) {
        if (prefix == null) prefix = "";
        StringBuilder result = new StringBuilder(prefix);
        StringTokenizer tokens = new StringTokenizer(text, " ," + File.pathSeparator, true);
        int count = 0;
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            do {
                if (count + token.length() > width) {
                    // A token is split across lines only when less than half the line is used.
                    // Otherwise it moves whole to the next line, which could loop forever if a
                    // token is longer than width.
                    if (count < width / 2) {
                        // less than half the line is used; fill it with the start of the token
                        result.append(token.substring(0, width - count));
                        token = token.substring(width - count);
                    }
                    result.append('\n');
                    result.append(prefix);
                    count = 0;
                }
                else {
                    if (count == 0) token = token.trim();
                    result.append(token);
                    count += token.length();
                    token = null;
                }
            } while (token != null);
        }
        return result.toString();
    }

    public static String replaceAll(String s, String oldS, String newS) {
        // Quick path that returns s unchanged; an empty oldS would loop forever in the loop below.
        if (!s.contains(oldS))
            return s;
        int pos = 0;
        int inst;
        StringBuilder result = new StringBuilder();
        while ((inst = s.indexOf(oldS, pos)) >= 0) {
            result.append(s.substring(pos, inst));
            result.append(newS);
            // Searching resumes after the match, so a replacement is never scanned again. For
            // example, "aaa" with "aa" replaced by "b" gives "ba".
            pos = inst + oldS.length();
        }
        result.append(s.substring(pos));
        return result.toString();
    }

    /**
     * Capitalizes the first letter of each word in a string. Words are
     * defined to be separated with a space (' ') character.
     */
    public static String capitalizeWords(String s) {
        if (s == null)
            return null;
        // Runs of spaces collapse into a single space in the result.
        StringTokenizer strtok = new StringTokenizer(s, " ");
        StringBuilder result = new StringBuilder();
        String s1;
        while (strtok.hasMoreTokens()) {
            s1 = strtok.nextToken();
            result.append(Character.toUpperCase(s1.charAt(0)));
            result.append(s1.substring(1));
            if (strtok.hasMoreTokens())
                result.append(' ');
        }
        return result.toString();
    }

    /**
     * Uncapitalizes the first letter of each word in a string. Words are
     * defined to be separated with a space (' ') character.
     */
    public static String uncapitalizeWords(String s) {
        if (s == null)
            return null;
        StringTokenizer strtok = new StringTokenizer(s, " ");
        StringBuilder result = new StringBuilder();
        while (strtok.hasMoreTokens()) {
            result.append(uncapitalize(strtok.nextToken()));
            if (strtok.hasMoreTokens())
                result.append(' ');
        }
        return result.toString();
    }

    /**
     * Capitalizes the first character in a string.
     */
    public static String capitalize(String s) {
        if (s == null)
            return null;
        // Throws StringIndexOutOfBoundsException on an empty string.
        char firstChar = s.charAt(0);
        if (Character.isUpperCase(firstChar))
            return s;
        StringBuilder result = new StringBuilder();
        result.append(Character.toUpperCase(s.charAt(0)));
        result.append(s.substring(1));
        return result.toString();
    }

    /**
     * Splits a string into a list of words. Words are separated by
     * spaces (' ').
     *
     * @param input string that could contain multiple words
     * @return list of words in the string
     */
    public static List splitWords(String input) {
        ArrayList result = new ArrayList();
        tokenizeInto(result, input, " ");
        return result;
    }

    /**
     * Tokenizes the input string and adds the resulting
     * tokens into the result list. The delimiter is a space
     * (<code>' '</code>), but double quotes can be used
     * to wrap a sequence of words that belong in a single
     * token.
     *
     * @param result    list to put results in
     * @param input     string to tokenize
     */
    public static void tokenizeInto(List result, String input) {
        tokenizeInto(result, input, " ");
    }

    /**
     * Tokenizes the input string and adds the resulting
     * tokens into the result list. The delimiters are the
     * given characters, but double quotes can be used
     * to wrap a sequence of words that belong in a single
     * token.
     *
     * @param result    list to put results in
     * @param input     string to tokenize
     * @param delim     delimiting characters
     */
    public static void tokenizeInto(List result, String input, String delim) {
        // Quotes are delimiters too, so a quoted run stays one token even when it contains
        // delimiters. Empty quotes produce no token.
        StringTokenizer strtok = new StringTokenizer(input, delim + "\"", true);

        boolean inquotes = false;
        StringBuilder sb = new StringBuilder();

        while (strtok.hasMoreTokens()) {
            String tok = strtok.nextToken();
            if (tok.equals("\"")) {
                // if at end of the quoted token, push on result
                if (inquotes && sb.length() > 0) {
                    result.add(sb.toString());
                    sb.setLength(0);
                }
                // toggle 'inquotes'
                inquotes = !inquotes;
            }
            else if (delim.contains(tok)) {
                // if inquotes, then it's literal, else is delimiter
                if (inquotes) {
                    sb.append(tok);
                }
                else if (sb.length() > 0) {
                    // else a delimiter, push on result
                    result.add(sb.toString());
                    sb.setLength(0);
                }
            }
            else {
                // just tack on the string
                sb.append(tok);
            }
        }
        // push the final result
        if (sb.length() > 0) {
            result.add(sb.toString());
        }
    }

    /**
     * Joins items in a list with the given string in between each
     * adjacent item.
     *
     * @param items list of items to join
     * @param between the separator to put between items in list
     */
    public static String join(List items, String between) {
        // Null items are skipped entirely, with no separator added for them.
        if (items.isEmpty()) return "";
        Iterator it = items.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            Object item = it.next();
            if (item != null) {
                if (sb.length() > 0)
                    sb.append(between);
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * Put quotes around all the strings, and separate them by space.
     */
    public static String quoteAll(String[] items) {
        if (items == null) return "";
        return quoteAll(Arrays.asList(items));
    }

    /**
     * Put quotes around all the strings, and separate them by space.
     */
    public static String quoteAll(List items) {
        // Every item, including the last, is followed by a space, so the result ends with a
        // trailing space.
        StringBuilder sb = new StringBuilder();
        for (Iterator it = items.iterator(); it.hasNext(); )
            sb.append('"').append((String)it.next()).append('"').append(' ');
        return sb.toString();
    }

    /**
     * Makes first letter of string lowercase.
     */
    public static String uncapitalize(String s) {
        if (s == null)
            return null;
        // A capital followed by another capital is left unchanged, so "URL" stays as it is.
        if (s.length() < 2)
            return s.toLowerCase();
        if (Character.isUpperCase(s.charAt(0)) &&
                Character.isLowerCase(s.charAt(1))) {
            StringBuilder result = new StringBuilder();
            result.append(Character.toLowerCase(s.charAt(0)));
            result.append(s.substring(1));
            return result.toString();
        }
        return s;
    }

    /**
     * Lowercases the leading capitals of a name; the first letter is always
     * lowercased, a capital that starts a lowercase word is kept.
     * e.g. (SetupMovie --> setupMovie, URLParser --> urlParser)
     */
    public static String lowerLeadingCaps(String name) {
        StringBuilder sb = new StringBuilder();

        int length = name.length();
        boolean gotRestOfWord = false;

        for (int x = 0; x < length; x++) {

            char ch = name.charAt(x);
            if (Character.isUpperCase(ch)) {
                // The first capital is always lowered. After that, capitals are lowered until one
                // starts a lowercase word. For example, "URLParser" becomes "urlParser".
                if (x == 0 || (x == length - 1 && !gotRestOfWord)) {
                    sb.append(Character.toLowerCase(ch));
                }
                else if (x < length - 1 && !gotRestOfWord) {
                    char peek = name.charAt(x + 1);
                    if (Character.isLowerCase(peek)) {
                        sb.append(ch);
                        gotRestOfWord = true;
                    }
                    else {
                        sb.append(Character.toLowerCase(ch));
                    }
                }
                else {
                    sb.append(ch);
                }
            }
            else {
                gotRestOfWord = true;
                sb.append(ch);
            }
        }

        return sb.toString();
    }


    /**
     * Get a count of the number of times the specified char appears in the
     * string.
     *
     * @param search Char to search for.
     * @param input  String in which characters are searched.
     * @return the number of occurences of search in input
     */
    public static int countChar(char search, String input) {
        int count = 0;

        int currentIndex = -1;
        // Starting at index+1 counts every occurrence one by one.
        while ((currentIndex = input.indexOf(search, currentIndex + 1)) > -1) {
            count++;
        }

        return count;
    }


    /**
     * Is the installed version is above or equal to the expected version?
     * Returns false if a part of a version can't be parsed.
     */
    public static boolean isVersionAtLeast(String installedVersion, String requiredVersion) {

        // truncate version (e.g. 5.0_r2)
        if (requiredVersion.indexOf('_') > 0)
            requiredVersion = requiredVersion.substring(0, requiredVersion.indexOf('_'));
        // The suffix after '_' is dropped only when '_' is not the first character.
        if (installedVersion.indexOf('_') > 0)
            installedVersion = installedVersion.substring(0, installedVersion.indexOf('_'));

        // split versions into string portions
        String reqVers[] = requiredVersion.split("\\.");
        String instVers[] = installedVersion.split("\\.");

        try { // if something goes wrong we will return false
            // traverse sections of version number
            for (int x = 0; x < Math.min(reqVers.length, instVers.length); x++) {
                // convert to ints
                int reqVal = Integer.parseInt(reqVers[x]);
                int instVal = Integer.parseInt(instVers[x]);
                // is value too old?
                if (instVal < reqVal)
                    return false;
                    // is value new enough?
                else if (instVal > reqVal)
                    return true;
            }
            // if we made it all the way through the loop then they are equal
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Is 'playerVers' above or equal to 'optionalVers'? Both are trimmed
     * first; if either is empty the check passes.
     */
    public static boolean isVersionAtLeastTrimmed(String optionalVers, String playerVers) {

        boolean ok = true;

        optionalVers = optionalVers.trim();

        playerVers = playerVers.trim();

        // An empty version on either side counts as compatible.
        if (optionalVers.length() == 0 || playerVers.length() == 0)
            return ok;

        ok = isVersionAtLeast(playerVers, optionalVers);

        return ok;
    }

    /** Repeats the given string the given number of times.
     * @param string the string to repeat
     * @param count the number of times you want to repeat.
     * @return a new string of the old one x count in length
     */
    public static String repeat(String string, int count) {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < count; x++) {
            sb.append(string);
        }
        return sb.toString();
    }

    public static int indexOfIgnoreCase(String input, String search, int startpos) {

        for (int x = startpos; x < input.length(); x++) {
            if (regionMatchesIgnoreCase(input, search, x))
                return x;
        }

        return -1;
    }

    public static int indexOfIgnoreCase(String input, String delimiter) {
        return indexOfIgnoreCase(input, delimiter, 0);
    }

    public static boolean regionMatchesIgnoreCase(
            String input,
            String expected,
            int start) {
        if (start < 0 || start + expected.length() > input.length()) {
            return false;
        }
        else {
            for (int x = 0; x < expected.length(); x++) {
                if (Character.toUpperCase(input.charAt(start + x))
                        != Character.toUpperCase(expected.charAt(x))) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean startsWithIgnoreCase(String s, String start) {
        return regionMatchesIgnoreCase(s, start, 0);
    }

    public static String prefixWithArticle(String s) {
        return indefiniteArticle(s) + " " + s;
    }

    public static String indefiniteArticle(String value) {
        String singular = value.toLowerCase();
        char firstLetter = singular.charAt(0);
        return "a" + ((firstLetter == 'a'
                || firstLetter == 'e'
                || firstLetter == 'i'
                || firstLetter == 'o'
                || firstLetter == 'u')
                ? "n" : "");
    }

    public static boolean equalsNullSafe(String s1, String s2) {
        if (s1 == null || s2 == null)
            return (s1 == null) && (s2 == null);
        return s1.equals(s2);
    }

    /**
     * Returns the stack trace for the throwable as a string.
     */
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Longer input is cut to its first length characters; shorter input is padded on the left.
     */
    public static String padLeft(String input, char pad, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length - input.length(); ++i)
            sb.append(pad);
        sb.append(input.substring(0, Math.min(length, input.length())));
        return sb.toString();
    }

    public static String abbreviatePath(File path, int maxlen) {
        // break the path up into pieces
        List<String> segs = new ArrayList<>();
        // The path is walked up to the root. The root's name is empty, so its path is used
        // instead, without a trailing separator.
        while (path != null) {
            String seg = path.getName();
            if (seg.length() == 0)
                seg = path.getPath();
            if (seg.endsWith(File.separator))
                seg = seg.substring(0, seg.length() - File.separator.length());
            segs.add(seg);
            path = path.getParentFile();
        }
        Collections.reverse(segs);
        boolean[] show = new boolean[segs.size()];
        // mark segments alternately from the start and the end until the length limit is passed
        int len = 0;
        // Segments are taken from the two ends alternately. The first is always shown, and the
        // loop stops once more than maxlen characters are used.
        for (int i=0,j=show.length-1; i<=j; ++i,--j) {
            show[i] = true;
            len += segs.get(i).length() + 1;
            if ((len > maxlen && i > 0) || (i == j))
                break;
            show[j] = true;
            len += segs.get(j).length() + 1;
        }
        StringBuilder sb = new StringBuilder();
        boolean prev = false;
        for (int i=0; i<show.length; ++i) {
            if (show[i]) {
                if (i > 0) sb.append(File.separator);
                sb.append(segs.get(i));
            }
            else if (!prev) {
                sb.append(File.separator);
                sb.append("...");
                prev = true;
            }
        }
        return sb.toString();
    }

    public static boolean objectsEqual(Object a, Object b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    public static String abbreviateMiddle(String s, int maxlen) {
        final String sep = "...";
        if (s.length() <= maxlen)
            return s;
        // The result is maxlen characters long, including the "..." separator. For example, a
        // 20-character string with maxlen 10 keeps 4 characters at the head and 3 at the tail.
        maxlen -= sep.length();
        int av = s.length() - maxlen;
        int head = av/2;
        int tail = s.length() - maxlen - head;
        return new StringBuilder(s.substring(0, s.length()/2 - head)).append(sep).append(s.substring(s.length()/2 + tail)).toString();
    }
}
