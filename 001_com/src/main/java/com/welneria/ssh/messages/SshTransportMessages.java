/*
 * Provides the single message bundle for the SSH transport. Every static method delegates to the
 * one INSTANCE, using the lookup and formatting helpers it inherits from MessageBundle. Lookups
 * are resolved against BUNDLE_NAME, which getBundleName reports.
 */
package com.welneria.ssh.messages;

import com.welneria.framework.localization.MessageBundle;

public class SshTransportMessages extends MessageBundle {
    public static final String BUNDLE_NAME = "com.welneria.ssh.transport.messages.SshTransport";
    private static final SshTransportMessages INSTANCE = new SshTransportMessages();

    /**
     * The private constructor keeps INSTANCE the only object of this class, so callers must use
     * the static methods or getInstance.
     */
    private SshTransportMessages() {}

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

    public static String getBoldArgumentsHtml(String key, Object... args) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
    }

    public static String getBoldArgumentsFormat(String key, Object... args) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
    }

    public static String getHtml(String key, String prefix) {
        return INSTANCE.htmlInternal(key, prefix);
    }

    public static HtmlBuilder buildHtml(String key, String prefix) {
        return INSTANCE.buildHtmlInternal(key, prefix);
    }

    public static String getText(String key, String prefix) {
        return INSTANCE.textInternal(key, prefix);
    }

    public static TextBuilder buildText(String key, String prefix) {
        return INSTANCE.buildTextInternal(key, prefix);
    }
}
