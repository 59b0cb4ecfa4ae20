/*
 * Message bundle for the CPU views, kept as a single eager instance: each static accessor forwards
 * to the matching internal MessageBundle method of that instance, whose lookups use the bundle
 * name returned by getBundleName.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.i18n.MessageBundle;

public class CpuMessages extends MessageBundle {
    public static final String BUNDLE_NAME = "com.zendeno.frontend.views.cpu.messages.Cpu";

    private static final CpuMessages INSTANCE = new CpuMessages();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private CpuMessages() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    /**
     * Exposes the instance as a MessageBundle for code that needs the bundle object rather than
     * the static helpers.
     */
    public static MessageBundle getInstance() {
        return INSTANCE;
    }

    public static String getString(String key, Object... arguments) {
        return INSTANCE.getStringInternal(key, arguments);
    }

    public static String getBoldArgumentsHtml(String key, Object... arguments) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
    }

    public static String getBoldArgumentsFormat(String key, Object... arguments) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
    }

    public static String html(String key, String defaultText) {
        return INSTANCE.htmlInternal(key, defaultText);
    }

    public static HtmlBuilder buildHtml(String key, String defaultText) {
        return INSTANCE.buildHtmlInternal(key, defaultText);
    }

    public static String text(String key, String defaultText) {
        return INSTANCE.textInternal(key, defaultText);
    }

    public static TextBuilder buildText(String key, String defaultText) {
        return INSTANCE.buildTextInternal(key, defaultText);
    }
}
