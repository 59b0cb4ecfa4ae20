/*
 * Singleton message bundle for the JFR views, backed by the resource bundle named in BUNDLE_NAME.
 * Every static method forwards to the matching internal method of the one private instance.
 * Callers can therefore look up plain, HTML and bold-argument strings without holding a bundle
 * object.
 */
package com.zendeno.frontend.views.jfr;

import com.welneria.framework.localization.MessageBundle;

public class JfrMessages extends MessageBundle {
    public static final String BUNDLE_NAME = "com.zendeno.frontend.views.jfr.messages.Jfr";
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final JfrMessages INSTANCE = new JfrMessages();

    private JfrMessages() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static MessageBundle getBundle() {
        return INSTANCE;
    }

    /**
     * Arguments are passed on to MessageBundle, which fills them into the looked-up pattern.
     */
    public static String getString(String key, Object... arguments) {
        return INSTANCE.getStringInternal(key, arguments);
    }

    /**
     * Bold-argument, HTML and text variants differ only in which MessageBundle internal method
     * formats the result.
     */
    public static String getBoldArgumentsHtml(String key, Object... arguments) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
    }

    public static String getBoldArgumentsFormat(String key, Object... arguments) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
    }

    public static String getHtml(String key, String separator) {
        return INSTANCE.htmlInternal(key, separator);
    }

    /**
     * The builder methods return builder objects instead of finished strings, so callers can
     * extend the text before producing it.
     */
    public static HtmlBuilder buildHtml(String key, String separator) {
        return INSTANCE.buildHtmlInternal(key, separator);
    }

    public static String getText(String key, String separator) {
        return INSTANCE.textInternal(key, separator);
    }

    public static TextBuilder buildText(String key, String separator) {
        return INSTANCE.buildTextInternal(key, separator);
    }
}
