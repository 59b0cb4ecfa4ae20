package com.welneria.codeeditor.config;

import com.welneria.framework.localization.MessageBundle;

/**
 * Singleton accessor for the editor configuration resource bundle; every static helper delegates
 * to the one instance.
 */
public class EditorConfigMessages extends MessageBundle {

    /**
     * Base name used to look up the EditorConfig properties bundle.
     */
    public static final String BUNDLE_NAME = "com.welneria.codeeditor.config.messages.EditorConfig";

    /**
     * The constructor is private, so this field is the only instance of the bundle.
     */
    private static final EditorConfigMessages INSTANCE = new EditorConfigMessages();

    private EditorConfigMessages() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static MessageBundle getBundle() {
        return INSTANCE;
    }

    public static String getString(String key, Object... params) {
        return INSTANCE.getStringInternal(key, params);
    }

    public static String getBoldHtml(String key, Object... params) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, params);
    }

    /**
     * Retrieves a formatted string with the arguments displayed in bold.
     *
     * @param key The key of a formatted string in the bundle
     * @param params The parameters to pass to the message formatting method.
     * @return A string with the arguments displayed in bold.
     */
    public static String getBoldFormat(String key, Object... params) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, params);
    }

    public static String getHtml(String key, String keywords) {
        return INSTANCE.htmlInternal(key, keywords);
    }

    public static MessageBundle.HtmlBuilder getHtmlBuilder(String key, String keywords) {
        return INSTANCE.buildHtmlInternal(key, keywords);
    }

    public static String getText(String key, String keywords) {
        return INSTANCE.textInternal(key, keywords);
    }

    public static MessageBundle.TextBuilder getTextBuilder(String key, String keywords) {
        return INSTANCE.buildTextInternal(key, keywords);
    }
}
