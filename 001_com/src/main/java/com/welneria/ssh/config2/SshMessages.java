/*
 * Static access to the Ssh message bundle. A single private instance names the bundle, and every
 * static method forwards the key and the arguments or inline text to that instance's internal
 * lookup.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.localization.MessageBundle;

public class SshMessages extends MessageBundle {

	public static final String BUNDLE_NAME = "com.welneria.ssh.ui.messages.Ssh";
	private static final SshMessages INSTANCE = new SshMessages();

	private SshMessages() {
	}

	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}

	public static MessageBundle getBundle() {
		return INSTANCE;
	}

	public static String getString(String key, Object... args) {
		return INSTANCE.getStringInternal(key, args);
	}

	public static String getBoldHtml(String key, Object... args) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
	}

	public static String getBoldFormat(String key, Object... args) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
	}
	
	/**
	 * Callers pass the key together with inline English text, as the panel headers and help texts
	 * do.
	 */
	public static String getHtml(String key, String text) {
		return INSTANCE.htmlInternal(key, text);
	}
	
	/**
	 * The builder form lets callers fill placeholders with format, as the Choose help text does.
	 */
	public static MessageBundle.HtmlBuilder buildHtml(String key, String text) {
		return INSTANCE.buildHtmlInternal(key, text);
	}

	public static String getText(String key, String text) {
		return INSTANCE.textInternal(key, text);
	}
	
	public static MessageBundle.TextBuilder buildText(String key, String text) {
		return INSTANCE.buildTextInternal(key, text);
	}
}
