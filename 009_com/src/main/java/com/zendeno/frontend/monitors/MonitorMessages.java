/*
 * Gives the monitor views static access to localized strings through one shared instance that
 * reads the bundle named by BUNDLE_NAME. Each static helper forwards to the matching internal
 * method inherited from MessageBundle, so callers never create or hold an instance themselves.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.localization.MessageBundle;

/**
 * Holder for locale-sensitive strings in the monitor views.
 */
public class MonitorMessages extends MessageBundle {
    /**
     * The name of the resource bundle resource that has the messages for this
     * class.
     */
    public static final String BUNDLE_NAME = "com.zendeno.frontend.views."
        + "monitors.messages.Monitors";
    /**
     * Created eagerly when the class loads, so every static helper can use it without a null
     * check.
     */
    private static final MonitorMessages INSTANCE = 
        new MonitorMessages();

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private MonitorMessages() {
    }

    @Override
    protected String getBundleName() {
        // Supplies the bundle name that the base class asks for through this override.
        return BUNDLE_NAME;
    }

    public static MessageBundle getInstance() {
        return INSTANCE;
    }

    public static String getMessage(String key, Object... args) {
        return INSTANCE.getStringInternal(key, args);
    }

    public static String getBoldMessage(String key, Object... args) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
    }

    public static String getBoldFormatMessage(String key, Object... args) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
    }

    public static String getHtml(String key, String defaultValue) {
        return INSTANCE.htmlInternal(key, defaultValue);
    }

    public static MessageBundle.HtmlBuilder getHtmlBuilder(String key, String defaultValue) {
        return INSTANCE.buildHtmlInternal(key, defaultValue);
    }

    public static String getText(String key, String defaultValue) {
        return INSTANCE.textInternal(key, defaultValue);
    }

    public static MessageBundle.TextBuilder getTextBuilder(String key, String defaultValue) {
        return INSTANCE.buildTextInternal(key, defaultValue);
    }
}
