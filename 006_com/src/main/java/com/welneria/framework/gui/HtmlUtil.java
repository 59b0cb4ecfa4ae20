package com.welneria.framework.gui;

import com.welneria.framework.listener.ColorUtils;

import javax.swing.Icon;

/**
 * HTML snippets for labels, tool tips and status texts. Wrapping, icons and breaks use the same
 * markup as SwingLafUtils and EdtRunner.
 */
public class HtmlUtil {

    /**
     * Text that wraps at the given width in pixels.
     */
    public static String wrap(int width, String text) {
        return SwingLafUtils.wrapHtml(width, text);
    }

    public static String htmlDivWrap(int width, String text) {
        return SwingLafUtils.htmlDivWrap(width, text);
    }

    /**
     * Opens the html and a div of the given width; the caller closes both.
     */
    public static String startHtml(int width) {
        return SwingUtils.htmlDivWithWidth(width);
    }

    public static String iconHtml(Icon icon) {
        return SwingLafUtils.iconHtml(icon);
    }

    public static String paragraphBreak() {
        return EdtRunner.paragraphBreak();
    }

    /**
     * One paragraph per part; null parts are left out and parts that already are a paragraph are
     * taken as they are.
     */
    public static String toHtml(String... paragraphs) {
        StringBuilder buf = new StringBuilder("<html>");
        for (String paragraph : paragraphs) {
            if (paragraph == null) {
                continue;
            }
            if (paragraph.startsWith("<p>")) {
                buf.append(paragraph);
            } else {
                buf.append("<p>").append(paragraph).append("</p>");
            }
        }
        return buf.append("</html>").toString();
    }

    /**
     * The text in the warning color.
     */
    public static String formatWarning(String text) {
        return "<font color=\"#" + ColorUtils.toHexColor(SizeConstants.WARNING_COLOR) + "\">" + text + "</font>";
    }

    /**
     * A hint that follows a message: set off by a space and shown in the secondary color.
     */
    public static String formatHint(String text) {
        return " <font color=\"#" + ColorUtils.toHexColor(SizeConstants.SECONDARY) + "\">" + text + "</font>";
    }
}
