package com.welneria.framework.text;

/**
 * Escapes texts for HTML reports: the characters that HTML takes as markup and, if asked for,
 * line breaks and spaces.
 */
public final class ReportWriter {

    private ReportWriter() {
    }

    public static String escapeHtml(String text) {
        return escape(text, false, false);
    }

    /**
     * The text with the markup characters escaped; with useBreaks, line feeds become breaks, and
     * with useNbsp, spaces become non-breaking spaces.
     */
    public static String escape(String text, boolean useBreaks, boolean useNbsp) {
        if (text == null) {
            return "";
        }
        StringBuilder html = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                html.append("&amp;");
                break;
            case '<':
                html.append("&lt;");
                break;
            case '>':
                html.append("&gt;");
                break;
            case '"':
                html.append("&quot;");
                break;
            case '\n':
                html.append(useBreaks ? "<br>" : "\n");
                break;
            case ' ':
                html.append(useNbsp ? "&nbsp;" : " ");
                break;
            default:
                html.append(c);
            }
        }
        return html.toString();
    }

    public static String escapeText(String text, boolean useBreaks, boolean useNbsp) {
        return escape(text, useBreaks, useNbsp);
    }
}
