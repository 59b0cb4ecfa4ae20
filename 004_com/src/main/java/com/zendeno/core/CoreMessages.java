/*
 * Gives static access to one message bundle named by BUNDLE_NAME. Each static method forwards its
 * key and arguments to the matching internal method that MessageBundle provides for the single
 * instance, yielding plain text, HTML with bold arguments, formatted text, or builders for HTML
 * and text.
 */
package com.zendeno.core;

import com.welneria.framework.localization.MessageBundle;

public class CoreMessages extends MessageBundle {

	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static final CoreMessages INSTANCE = new CoreMessages();
	public static final String BUNDLE_NAME = "com.zendeno.core.messages.Core"; //$NON-NLS-1$

	private CoreMessages() {
	}

	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}

	/**
	 * Lets callers use the bundle's instance methods, as ProbeLabelDefaults does through getText.
	 */
	public static MessageBundle getInstance() {
		return INSTANCE;
	}

	/**
	 * Arguments are applied to the bundle text of the key; formatting rules are left to
	 * MessageBundle.
	 */
	public static String getString(String key, Object... arguments) {
		return INSTANCE.getStringInternal(key, arguments);
	}

	public static String getBoldArgumentsHtml(String key, Object... arguments) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
	}

	public static String getBoldArgumentsFormat(String key, Object... arguments) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
	}

	public static String html(String key, String argument) {
		return INSTANCE.htmlInternal(key, argument);
	}

	public static HtmlBuilder buildHtml(String key, String argument) {
		return INSTANCE.buildHtmlInternal(key, argument);
	}

	public static String text(String key, String argument) {
		return INSTANCE.textInternal(key, argument);
	}

	public static TextBuilder buildText(String key, String argument) {
		return INSTANCE.buildTextInternal(key, argument);
	}

}
