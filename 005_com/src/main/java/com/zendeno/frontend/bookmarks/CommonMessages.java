/*
 * Holds one shared message bundle for the common view texts and offers static lookups on it. Each
 * static method forwards to the matching inherited internal method on that single instance, so
 * callers never create or hold the bundle themselves.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.localization.MessageBundle;

public class CommonMessages extends MessageBundle {
    public static final String bundleName = "com.zendeno.frontend.views.common.messages.CommonViews"; //$NON-NLS-1$

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final CommonMessages INSTANCE = new CommonMessages();

    private CommonMessages()
    {
        super();
    }

    /**
     * Gives the inherited MessageBundle code the bundle name constant declared above.
     */
    @Override
    protected String getBundleName()
    {
        return CommonMessages.bundleName;
    }

    public static MessageBundle getBundle()
    {
        return INSTANCE;
    }

    /**
     * The arguments are passed on unchanged; this method does not check the key.
     */
    public static String getString(String key, Object... arguments)
    {
        return INSTANCE.getStringInternal(key, arguments);
    }

    public static String getBoldArgumentsHtml(String key, Object... arguments)
    {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
    }

    public static String getBoldArgumentsFormat(String key, Object... arguments)
    {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
    }

    /**
     * The key and the extra HTML go to the inherited htmlInternal; buildHtml does the same but
     * returns a builder instead of a finished string.
     */
    public static String getHtml(String key, String appendHtml)
    {
        return INSTANCE.htmlInternal(key, appendHtml);
    }

    public static MessageBundle.HtmlBuilder buildHtml(String key, String appendHtml)
    {
        return INSTANCE.buildHtmlInternal(key, appendHtml);
    }

    public static String getText(String key, String appendText)
    {
        return INSTANCE.textInternal(key, appendText);
    }

    public static MessageBundle.TextBuilder buildText(String key, String appendText)
    {
        return INSTANCE.buildTextInternal(key, appendText);
    }
}
