/*
 * Keeps one shared instance of a MessageBundle subclass that points at the thread views' resource
 * bundle. Each static helper passes its key and arguments, or its key and body text, to the
 * matching inherited method on that instance.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.localization.MessageBundle;

/**
 * Bundle for string literals used in the thread views. Access
 * the strings with the static convenience methods of this class.
 *
 * @see MessageBundle
 */
public class Messages2 extends MessageBundle {
    public static final String BUNDLE_NAME = "com.zendeno.frontend.views.threads.messages.Threads";
    /**
     * Created when the class loads. The private constructor makes it the only instance, so every
     * static helper reads from the same bundle.
     */
    private static final Messages2 INSTANCE = new Messages2();

    private Messages2() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static MessageBundle getInstance() {
        return INSTANCE;
    }

    public static String getString(String key, Object... args) {
        return INSTANCE.getStringInternal(key, args);
    }

    public static String getBoldHtml(String key, Object... args) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
    }

    public static String getBoldFormat(String key, Object... args) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
    }

    /**
     * The body string is passed along with the key. ThreadMonitorView uses this to supply the HTML
     * text of its stack trace hint.
     */
    public static String getHtml(String key, String body) {
        return INSTANCE.htmlInternal(key, body);
    }

    public static HtmlBuilder buildHtml(String key, String body) {
        return INSTANCE.buildHtmlInternal(key, body);
    }

    public static String getText(String key, String body) {
        return INSTANCE.textInternal(key, body);
    }

    public static TextBuilder buildText(String key, String body) {
        return INSTANCE.buildTextInternal(key, body);
    }
}
