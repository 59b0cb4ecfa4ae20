/*
 * Singleton message bundle for the probe views. One eagerly created INSTANCE is held behind a
 * private constructor, and each static helper forwards to the matching inherited *Internal method
 * of MessageBundle. Every lookup therefore reads the bundle that getBundleName returns.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.localization.MessageBundle;

public class ProbeMessages extends MessageBundle {
    public static final String BUNDLE_NAME = "com.zendeno.frontend.views.probes.messages.Probes";
    private static final ProbeMessages INSTANCE = new ProbeMessages();

    private ProbeMessages() {
    }

    @Override
    protected String getBundleName() {
        // Returns the same literal as BUNDLE_NAME, so changing one without the other makes the
        // constant and the loaded bundle disagree.
        return "com.zendeno.frontend.views.probes.messages.Probes";
    }

    public static MessageBundle getInstance() {
        return INSTANCE;
    }

    public static String getString(String s, Object... os) {
        return INSTANCE.getStringInternal(s, os);
    }

    public static String getBoldArgumentsHtmlString(String s, Object... os) {
        return INSTANCE.getBoldArgumentsHtmlStringInternal(s, os);
    }

    public static String getBoldArgumentsFormatString(String s, Object... os) {
        return INSTANCE.getBoldArgumentsFormatStringInternal(s, os);
    }

    public static String html(String s, String s1) {
        return INSTANCE.htmlInternal(s, s1);
    }

    public static MessageBundle.HtmlBuilder buildHtml(String s, String s1) {
        return INSTANCE.buildHtmlInternal(s, s1);
    }

    public static String text(String s, String s1) {
        return INSTANCE.textInternal(s, s1);
    }

    public static MessageBundle.TextBuilder buildText(String s, String s1) {
        return INSTANCE.buildTextInternal(s, s1);
    }
}
