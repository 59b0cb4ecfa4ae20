/*
 * Gives the monitors package one shared message bundle, loaded from the resource named by
 * BUNDLE_NAME. Each static helper forwards its key and arguments to the matching internal method
 * of the single INSTANCE, so callers never build bundles themselves. The private constructor keeps
 * INSTANCE the only one.
 */
package com.zendeno.frontend.monitors;

import com.welneria.framework.i18n.MessageBundle;

public class MonitorMessages extends MessageBundle {

    public static final String BUNDLE_NAME = "com.zendeno.frontend.views.monitors.messages.Monitors";

    /**
     * Created once when the class loads. getBundleName tells the MessageBundle base which resource
     * to read.
     */
    private static final MonitorMessages INSTANCE = new MonitorMessages();

    private MonitorMessages() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static MessageBundle getInstance() {
        return INSTANCE;
    }

    /**
     * Key and arguments are passed through unchanged to the internal lookup on the shared
     * instance.
     */
    public static String getString(String key, Object... messagePath) {
        return INSTANCE.getStringInternal(key, messagePath);
    }

    public static String getBoldArgumentsHtml(String key, Object... args) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
    }

    public static String getBoldArgumentsFormat(String key, Object... args) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
    }

    public static String getHtml(String key, String template) {
        return INSTANCE.htmlInternal(key, template);
    }

    public static HtmlBuilder buildHtml(String key, String template) {
        return INSTANCE.buildHtmlInternal(key, template);
    }

    public static String getText(String key, String template) {
        return INSTANCE.textInternal(key, template);
    }

    public static TextBuilder buildText(String key, String template) {
        return INSTANCE.buildTextInternal(key, template);
    }
}
