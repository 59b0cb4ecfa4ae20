/*
 * Serves localized messages through one shared bundle instance. Each static helper passes its key
 * and arguments, or a class name, to the matching inherited internal method of that instance, and
 * the instance reports BUNDLE_NAME as its bundle name.
 */
package com.zendeno.frontend.mcp;

import com.welneria.framework.localization.MessageBundle;

public class McpMessages extends MessageBundle {

    public static final String BUNDLE_NAME = "com.zendeno.frontend.mcp.messages.Mcp";
    /**
     * Created once when the class loads. The private constructor below prevents any other
     * instance, so every static helper works through this one object.
     */
    private static final McpMessages INSTANCE = new McpMessages();

    private McpMessages() {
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

    public static String getHtml(String key, String className) {
        return INSTANCE.htmlInternal(key, className);
    }

    public static MessageBundle.HtmlBuilder buildHtml(String key, String className) {
        return INSTANCE.buildHtmlInternal(key, className);
    }

    public static String getText(String key, String className) {
        return INSTANCE.textInternal(key, className);
    }

    public static MessageBundle.TextBuilder buildText(String key, String className) {
        return INSTANCE.buildTextInternal(key, className);
    }
}
