/*
 * Gives static access to the snapshot message strings by sending every call to one private
 * singleton. That singleton reports BUNDLE_NAME to the inherited MessageBundle, and each static
 * helper calls the matching internal method on it.
 */
package com.zendeno.frontend.snapshots;

import com.welneria.framework.localization.MessageBundle;

public class SnapshotMessages extends MessageBundle {

    public static final String BUNDLE_NAME = "com.zendeno.frontend.snapshots.messages.Snapshots";     //$NON-NLS-1$

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance, so every static helper below shares it.
     */
    private static final SnapshotMessages instance = new SnapshotMessages();

    private SnapshotMessages() {
        // Do not instantiate
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static MessageBundle getInstance() {
        return instance;
    }

    /**
     * args fill the message's placeholders; for example, the not-enough-snapshots message is
     * passed the required snapshot count.
     */
    public static String getString(String key, Object... args) {
        return instance.getStringInternal(key, args);
    }

    public static String getBoldArgumentsHtml(String key, Object... params) {
        return instance.getBoldArgumentsHtmlStringInternal(key, params);
    }

    public static String getBoldArgumentsFormat(String key, Object... params) {
        return instance.getBoldArgumentsFormatStringInternal(key, params);
    }

    public static String getHtml(String key, String content) {
        return instance.htmlInternal(key, content);
    }

    public static MessageBundle.HtmlBuilder buildHtml(String key, String content) {
        return instance.buildHtmlInternal(key, content);
    }

    public static String getText(String key, String content) {
        return instance.textInternal(key, content);
    }

    public static MessageBundle.TextBuilder buildText(String key, String content) {
        return instance.buildTextInternal(key, content);
    }

}
