/*
 * Singleton message bundle bound to the Config messages resource; every static accessor forwards
 * key and arguments to the one private instance, so callers never construct it.
 */
package com.zendeno.backend;


public class MessageBundle extends com.welneria.framework.localization.MessageBundle {
    public static final String BUNDLE_NAME = "com.zendeno.config.messages.Config";

    /**
     * Created eagerly at class load, and the private constructor keeps it the only instance.
     */
    private static final MessageBundle INSTANCE = new MessageBundle();

    private MessageBundle() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    /**
     * Returns the instance typed as the framework base class, for code that works with the generic
     * bundle API.
     */
    public static com.welneria.framework.localization.MessageBundle getBundle() {
        return INSTANCE;
    }

    public static String getMessage(String key, Object... args) {
        return INSTANCE.getStringInternal(key, args);
    }

    /**
     * The two bold variants differ only in which framework helper they call: one builds an HTML
     * string, the other a format string.
     */
    public static String getBoldMessage(String key, Object... args) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
    }

    public static String getBoldFormattedMessage(String key, Object... args) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
    }

    public static String getHtml(String key, String argument) {
        return INSTANCE.htmlInternal(key, argument);
    }

    public static com.welneria.framework.localization.MessageBundle.HtmlBuilder buildHtml(String key, String argument) {
        return INSTANCE.buildHtmlInternal(key, argument);
    }

    public static String getText(String key, String argument) {
        return INSTANCE.textInternal(key, argument);
    }

    public static com.welneria.framework.localization.MessageBundle.TextBuilder buildText(String key, String argument) {
        return INSTANCE.buildTextInternal(key, argument);
    }
}
