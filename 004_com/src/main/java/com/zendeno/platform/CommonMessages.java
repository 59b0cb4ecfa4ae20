/*
 * Serves localized strings from one shared message bundle: each static helper passes its key, plus
 * format arguments or plain text, to the single instance, which reports its bundle name through
 * the MessageBundle hook it overrides.
 */
package com.zendeno.platform;

import com.welneria.framework.localization.MessageBundle;

/**
 * Single-instance facade over the "com.zendeno.common.messages.Common" bundle. Every static
 * helper forwards to INSTANCE, so callers never create or hold their own bundle object.
 */
public class CommonMessages extends MessageBundle {
    /**
     * com.zendeno.common.messages.Common
     */
    public static final String BUNDLE_NAME = "com.zendeno.common.messages.Common";
    /**
     * Built eagerly during class initialization, so every helper below reaches the same object
     * with no lazy setup or locking.
     */
    private static final CommonMessages INSTANCE = new CommonMessages();

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private CommonMessages() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static MessageBundle getBundle() {
        return INSTANCE;
    }

    public static String getString(String key, Object... args) {
        return INSTANCE.getStringInternal(key, args);
    }

    public static String getBoldArgumentsHtml(String key, Object... args) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
    }

    public static String getBoldArgumentsFormat(String key, Object... args) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
    }

    public static String html(String key, String plainText) {
        return INSTANCE.htmlInternal(key, plainText);
    }

    public static MessageBundle.HtmlBuilder buildHtml(String key, String plainText) {
        return INSTANCE.buildHtmlInternal(key, plainText);
    }

    public static String text(String key, String plainText) {
        return INSTANCE.textInternal(key, plainText);
    }

    public static MessageBundle.TextBuilder buildText(String key, String plainText) {
        return INSTANCE.buildTextInternal(key, plainText);
    }
}
