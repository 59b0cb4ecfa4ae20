/*
 * Converts plain text into HTML fragments, and colors into hex strings. Every public toHtml and
 * appendHtml variant funnels into appendHtmlWithAnnotations. It can first pass the text through
 * insertWordBreaks, then escapes markup characters, turns newlines into <br/> and splices in link
 * text at given positions. toNoWrapHtml builds on that output and converts spaces and tabs so
 * lines do not wrap.
 */
package com.welneria.framework.listener;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ColorUtils {

    /**
     * Joins the lines with <br/> without escaping anything, and text with no newline is returned
     * unchanged. Because String.split drops trailing empty pieces, "a\nb" becomes "a<br/>b" but
     * "a\n\n" becomes just "a".
     */
    public static String breakLines(String text) {
        if (text.indexOf('\n') < 0) {
            return text;
        }
        StringBuilder s = new StringBuilder();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                s.append("<br/>");
            }
            s.append(lines[i]);
        }
        return s.toString();
    }

    public static String toHtml(String string) {
        return toHtmlWithOptions(string, true, false, null);
    }

    public static String toHtmlWithAnnotations(String string, List<LinkMatch> linkMatches) {
        return toHtmlWithOptions(string, false, false, linkMatches);
    }

    public static String toHtmlEscaped(String string, boolean breakWords) {
        return toHtmlWithOptions(string, breakWords, false);
    }

    public static String toHtmlWithOptions(String string, boolean breakWords, boolean escapeQuotes) {
        return toHtmlWithOptions(string, breakWords, escapeQuotes, null);
    }

    private static String toHtmlWithOptions(String string, boolean breakWords, boolean escapeQuotes, List<LinkMatch> linkMatches) {
        StringBuilder out = new StringBuilder(string.length());
        appendHtmlWithAnnotations(out, string, breakWords, escapeQuotes, linkMatches);
        return out.toString();
    }

    public static void appendHtml(StringBuilder out, String string) {
        appendHtml(out, string, false, false);
    }

    public static void appendHtml(StringBuilder out, String string, boolean breakWords, boolean escapeQuotes) {
        appendHtmlWithAnnotations(out, string, breakWords, escapeQuotes, null);
    }

    /**
     * After wrapNoBreak adds nobr tags, tabs become four spaces and then each space becomes
     * &nbsp;.
     */
    public static String toNoWrapHtml(String string, List<LinkMatch> linkMatches) {
        return wrapNoBreak(toHtmlWithAnnotations(string, linkMatches))
                .replaceAll("\t", "    ")
                .replaceAll(" ", "&nbsp;");
    }

    private static String wrapNoBreak(String htmlText) {
        return Arrays.stream(htmlText.split("\n"))
                .map(line -> "<nobr>" + line + "</nobr>")
                .collect(Collectors.joining());
    }

    /**
     * Text spliced into the output just before the character at position, which is an index into
     * the input string; it is appended without escaping.
     */
    public static class LinkMatch {
        private int position;
        private String text;

        public LinkMatch(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    /**
     * Link matches are consumed through a second index that is compared only against i, so they
     * must be sorted by ascending position. A duplicate position, a position inside a skipped
     * "<wbr />" or one at or past the end stops that match and every later one from being emitted.
     */
    private static void appendHtmlWithAnnotations(StringBuilder out, String string, boolean breakWords, boolean escapeQuotes, List<LinkMatch> linkMatches) {
        if (breakWords) {
            string = insertWordBreaks(string);
        }
        int length = string.length();
        for (int i = 0, linkMatchesIndex = 0; i < length; i++) {
            if (linkMatches != null && linkMatchesIndex < linkMatches.size() && linkMatches.get(linkMatchesIndex).position == i) {
                out.append(linkMatches.get(linkMatchesIndex).text);
                linkMatchesIndex += 1;
            }
            char charAt = string.charAt(i);
            switch (charAt) {
                case '<' -> {
                    // A "<wbr />" tag already present, whether inserted by insertWordBreaks or
                    // found in the input, is copied intact and i skips its remaining six
                    // characters; any other '<' is escaped.
                    if (length - i >= 7 && string.startsWith("<wbr />", i)) {
                        out.append("<wbr />");
                        i += 6;
                    } else {
                        out.append("&lt;");
                    }
                }
                case '>' -> out.append("&gt;");
                case '&' -> out.append("&amp;");
                case '\u00a0' -> out.append("&nbsp;");
                case '\u2192' -> {
                    out.append("&rarr;");
                }
                case '\u00B5' -> {
                    out.append("&#181;");
                }
                case '\u00b1' -> {
                    out.append("&#177;");
                }
                case '\n' -> out.append("<br/>");
                case '"' -> {
                    if (escapeQuotes) {
                        out.append("&quot;");
                    } else {
                        out.append(charAt);
                    }
                }
                default -> out.append(charAt);
            }
        }
    }

    /**
     * Adds a <wbr /> break opportunity after each backslash, underscore, dot, dollar and slash, so
     * "a.b/c" becomes "a.<wbr />b/<wbr />c".
     */
    public static String insertWordBreaks(String string) {
        int length = string.length();
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char charAt = string.charAt(i);
            switch (charAt) {
                case '\\', '_', '.', '$' -> {
                    out.append(charAt);
                    out.append("<wbr />");
                }
                case '/' -> {
                    // A slash right after '<' gets no break, so a closing tag such as "</b>" is
                    // not split.
                    if (i > 0 && string.charAt(i - 1) == '<') {
                        out.append(charAt);
                    } else {
                        out.append(charAt);
                        out.append("<wbr />");
                    }
                }
                default -> {
                    out.append(charAt);
                }
            }
        }
        return out.toString();
    }

    /**
     * Concatenates the red, green and blue components as hex bytes, with no leading '#' and no
     * alpha.
     */
    public static String toHexColor(Color color) {
        StringBuilder out = new StringBuilder();
        ColorUtils.appendHexByte(out, color.getRed());
        ColorUtils.appendHexByte(out, color.getGreen());
        ColorUtils.appendHexByte(out, color.getBlue());
        return out.toString();
    }

    private static void appendHexByte(StringBuilder out, int i) {
        // Integer.toHexString drops leading zeros, so 10 gives "a", which is passed to padLeft
        // with '0' and width two.
        out.append(ListUtil.padLeft(Integer.toHexString(i), '0', 2));
    }
}
