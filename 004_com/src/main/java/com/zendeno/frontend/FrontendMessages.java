/*
 * Singleton message bundle for the frontend: the private instance tells the MessageBundle base
 * class which bundle to load, and every static accessor delegates to that one instance.
 * getMessage, getString and get share the same path, getStringInternal, and differ only in name.
 * The HTML and text helpers forward to the base class's formatting variants.
 */
package com.zendeno.frontend;

import com.welneria.framework.localization.MessageBundle;

public class FrontendMessages extends MessageBundle {
    /**
     * Base name returned by getBundleName; every frontend key, such as those used by EnumLabels,
     * is looked up under it.
     */
    public static final String bundleName = "com.zendeno.frontend.messages.Frontend";

    /**
     * Created eagerly when the class initializes; the private constructor keeps it the only
     * instance.
     */
    private static final FrontendMessages instance = new FrontendMessages();

    private FrontendMessages() {
    }

    @Override
    protected String getBundleName() {
        return bundleName;
    }

    /**
     * Exposes the singleton to code that takes a MessageBundle instead of calling the static
     * helpers.
     */
    public static MessageBundle getMessages() {
        return instance;
    }

    public static String getMessage(String key, Object... arguments) {
        return instance.getStringInternal(key, arguments);
    }

    public static String getString(String key, Object... arguments) {
        return instance.getStringInternal(key, arguments);
    }

    public static String get(String key, Object... arguments) {
        return instance.getStringInternal(key, arguments);
    }

    public static String getBoldArgumentsHtml(String key, Object... arguments) {
        return instance.getBoldArgumentsHtmlStringInternal(key, arguments);
    }

    public static String getBoldArgumentsFormat(String key, Object... arguments) {
        return instance.getBoldArgumentsFormatStringInternal(key, arguments);
    }

    public static String getHtml(String baseName, String argument) {
        return instance.htmlInternal(baseName, argument);
    }

    public static MessageBundle.HtmlBuilder buildHtml(String baseName, String argument) {
        return instance.buildHtmlInternal(baseName, argument);
    }

    public static String getText(String baseName, String argument) {
        return instance.textInternal(baseName, argument);
    }

    public static MessageBundle.TextBuilder buildText(String baseName, String argument) {
        return instance.buildTextInternal(baseName, argument);
    }
}
