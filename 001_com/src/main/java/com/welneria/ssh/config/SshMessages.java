package com.welneria.ssh.config;

import com.welneria.framework.localization.MessageBundle;

/**
 * Provides access to the ssh config messages bundle.
 */
public class SshMessages extends MessageBundle {

    /** 
     * The bundle name.
     */
    public static final String BUNDLE_NAME = "com.welneria.ssh.config.messages.SshConfig";

    /** Shared instance to fetch messages from. */
    private static final SshMessages INSTANCE = new SshMessages();

    /**
     * Prevent public construction making this a singleton.
     */
    private SshMessages() {
        // Private so INSTANCE stays the only object; every static helper goes through it.
        super();
    }

    /* (non-Javadoc)
     * @see MessageBundle#getBundleName()
     */
    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    /*⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇ Static Methods ⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇*/

    /** @return The shared instance of this class. */
    public static MessageBundle getSharedInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the string for the given key
     * @see MessageBundle#getStringInternal(String, Object...)
     */
    public static String getString(String key, Object... arguments) {
        // Arguments are passed on to the bundle's formatting call.
        return INSTANCE.getStringInternal(key, arguments);
    }

    /**
     * Fetches the html text with bold arguments.
     * @see MessageBundle#getBoldArgumentsHtmlStringInternal(String, Object...)
     */
    public static String getBoldArgumentsHtml(String key, Object... arguments) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
    }

    /**
     * Fetches normal text formatted with bold arguments.
     * @see MessageBundle#getBoldArgumentsFormatStringInternal(String, Object...)
     */
    public static String getBoldArgumentsFormat(String key, Object... arguments) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
    }

    /*##################### Html Use: ###########################*/

    /**
     * @see MessageBundle#htmlInternal(String, String)
     */
    public static String getHtml(String key, String defaultMessage) {
        return INSTANCE.htmlInternal(key, defaultMessage);
    }

    /**
     * @see MessageBundle#buildHtmlInternal(String, String)
     */
    public static MessageBundle.HtmlBuilder buildHtml(String key, String defaultMessage) {
        return INSTANCE.buildHtmlInternal(key, defaultMessage);
    }

    /*##################### Text Use: ###########################*/

    /**
     * @see MessageBundle#textInternal(String, String)
     */
    public static String getText(String key, String defaultMessage) {
        return INSTANCE.textInternal(key, defaultMessage);
    }

    /**
     * @see MessageBundle#buildTextInternal(String, String)
     */
    public static MessageBundle.TextBuilder buildText(String key, String defaultMessage) {
        return INSTANCE.buildTextInternal(key, defaultMessage);
    }
}
