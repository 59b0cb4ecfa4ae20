package com.welneria.framework.gui;

import com.welneria.framework.localization.MessageBundle;

/**
 * The texts of the framework's dialogs, menus and buttons ("please.wait.title", "cancel.action",
 * ...), from the framework's message bundle; a key without a text stands for itself.
 */
public final class Strings extends MessageBundle {

    public static final String BUNDLE_NAME = "com.welneria.framework.i18n.messages.Misc";

    private static final Strings INSTANCE = new Strings();

    private Strings() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    public static String get(String key, Object... args) {
        return INSTANCE.getStringInternal(key, args);
    }

    public static String getString(String key, Object... args) {
        return INSTANCE.getStringInternal(key, args);
    }
}
