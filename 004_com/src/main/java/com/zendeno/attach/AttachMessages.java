/*
 * Holds the messages for the attach code. A single private instance supplies its bundle name, and
 * each static helper passes a key and its arguments to the matching internal method that
 * MessageBundle provides on that instance.
 */
package com.zendeno.attach;

import com.welneria.framework.localization.MessageBundle;

public class AttachMessages extends MessageBundle
{

    public static final String BUNDLE_NAME = "com.zendeno.attach.messages.Attach";

    /**
     * Created when the class loads. The private constructor keeps it the only instance.
     */
    private static final AttachMessages INSTANCE = new AttachMessages();

    private AttachMessages()
    {
    }

    @Override
    protected String getBundleName()
    {
        return BUNDLE_NAME;
    }

    public static MessageBundle getInstance()
    {
        return INSTANCE;
    }

    public static String getString(String key, Object... arguments)
    {
        return INSTANCE.getStringInternal(key, arguments);
    }

    /**
     * Same lookup as getString, but through the variant that renders the arguments in bold as
     * HTML.
     */
    public static String getBoldHtml(String key, Object... arguments)
    {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
    }

    public static String getBoldFormat(String key, Object... arguments)
    {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
    }

    public static String getHtml(String key, String args) {
        return INSTANCE.htmlInternal(key, args);
    }

    /**
     * Returns a builder rather than a finished string, for callers that add more to the HTML
     * before using it.
     */
    public static MessageBundle.HtmlBuilder buildHtml(String key, String args) {
        return INSTANCE.buildHtmlInternal(key, args);
    }

    public static String getText(String key, String args) {
        return INSTANCE.textInternal(key, args);
    }

    public static MessageBundle.TextBuilder buildText(String key, String args) {
        return INSTANCE.buildTextInternal(key, args);
    }

}
