package com.welneria.framework.util;

/**
 * Texts of labels and descriptions: names put into sentences, capitalized labels, and the marker
 * character that labels may hold and exports leave out.
 */
public final class TextUtil {

    /**
     * The zero-width space that marks places in label texts; it is not shown and is stripped
     * from exported text.
     */
    public static final char SPECIAL_CHAR = '\u200B';

    private TextUtil() {
    }

    public static String capitalize(String text) {
        return TextUtils.capitalize(text);
    }

    /**
     * A name put into a sentence: a capitalized word is decapitalized, acronyms stay.
     */
    public static String toDisplayText(String text) {
        return StringUtils.decapitalize(text);
    }

    public static String toDisplayString(String text) {
        return toDisplayText(text);
    }

    /**
     * A label with each word capitalized.
     */
    public static String toDisplayLabel(String text) {
        return StringUtils.capitalizeWords(text);
    }

    /**
     * A description as HTML: line breaks become breaks.
     */
    public static String format(String description) {
        String html = description.replace("\n", "<br>");
        return html.startsWith("<html>") ? html : "<html>" + html + "</html>";
    }
}
