/*
 * Gives static access to one shared MessageBundle for the common views' texts: each static method
 * forwards its key and arguments to the matching internal lookup on the single INSTANCE, which
 * reads from the bundle named by BUNDLE_NAME.
 */
package com.zendeno.frontend.toplevel.common;

import com.welneria.framework.localization.MessageBundle;

public class CommonViewsMessages extends MessageBundle {
    public static final String BUNDLE_NAME = "com.zendeno.frontend.views.common.messages.CommonViews";

    private static final CommonViewsMessages INSTANCE = new CommonViewsMessages();

    /**
     * Private so that INSTANCE, created when the class loads, stays the only object of this class.
     */
    private CommonViewsMessages() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static MessageBundle getBundle() {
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

    /**
     * The default value travels with the key to the bundle's HTML lookup; EntityLabels passes a
     * complete HTML snippet this way.
     */
    public static String getHtml(String key, String defaultValue) {
        return INSTANCE.htmlInternal(key, defaultValue);
    }

    public static MessageBundle.HtmlBuilder buildHtml(String key, String defaultValue) {
        return INSTANCE.buildHtmlInternal(key, defaultValue);
    }

    public static String getText(String key, String defaultValue) {
        return INSTANCE.textInternal(key, defaultValue);
    }

    public static MessageBundle.TextBuilder buildText(String key, String defaultValue) {
        return INSTANCE.buildTextInternal(key, defaultValue);
    }

}
