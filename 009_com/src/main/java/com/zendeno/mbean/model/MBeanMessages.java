/*
 * Singleton message bundle that resolves keys against the resource bundle named by BUNDLE_NAME.
 * Each static method forwards to an inherited internal lookup on the one shared instance, so
 * callers make static calls such as getMessage(key, args) instead of holding a bundle.
 */
package com.zendeno.mbean.model;

import com.welneria.framework.localization.MessageBundle;

public class MBeanMessages extends MessageBundle {

	public static final String BUNDLE_NAME = "com.zendeno.mbean.messages.MBean";

	/**
	 * Created eagerly at class initialization, and the private constructor keeps it the only
	 * instance.
	 */
	private static final MBeanMessages INSTANCE = new MBeanMessages();

	private MBeanMessages() {
	}

	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}

	/**
	 * Returned typed as the base MessageBundle rather than this subclass.
	 */
	public static MessageBundle getInstance() {
		return INSTANCE;
	}

	public static String getMessage(String key, Object... args) {
		return INSTANCE.getStringInternal(key, args);
	}

	public static String getBoldHtmlMessage(String key, Object... args) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
	}

	public static String getBoldFormatMessage(String key, Object... args) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
	}

	public static String getHtml(String key, String anchorUrl) {
		return INSTANCE.htmlInternal(key, anchorUrl);
	}

	public static MessageBundle.HtmlBuilder buildHtml(String key, String anchorUrl) {
		return INSTANCE.buildHtmlInternal(key, anchorUrl);
	}

	public static String getText(String key, String anchorUrl) {
		return INSTANCE.textInternal(key, anchorUrl);
	}

	public static MessageBundle.TextBuilder buildText(String key, String anchorUrl) {
		return INSTANCE.buildTextInternal(key, anchorUrl);
	}
}
