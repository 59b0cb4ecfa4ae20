/*
 * Gives static access to one MessageBundle tied to the Misc bundle name. Each static method
 * forwards to the matching internal method on the single shared instance. The base class loads and
 * formats messages. This class only supplies the bundle name through getBundleName.
 */
package com.welneria.framework.localization;

public class Messages extends MessageBundle {

	public static final String BUNDLE_NAME = "com.welneria.framework.i18n.messages.Misc";
	/**
	 * The private constructor makes INSTANCE the only object of this class.
	 */
	private Messages() {
	}

	/**
	 * Created when the class initializes. Enums such as ListConjunction and SupportedLocale call
	 * getString during their own initialization, so this must be ready by then.
	 */
	private static final Messages INSTANCE = new Messages();

	public static MessageBundle getInstance() {
		return INSTANCE;
	}

	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}

	public static String getString(String key, Object... params) {
		return INSTANCE.getStringInternal(key, params);
	}

	public static String getBoldArgumentsHtmlString(String key, Object... params) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, params);
	}

	public static String getBoldArgumentsFormatString(String key, Object... params) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, params);
	}

	public static String html(String key, String originalMessage) {
		return INSTANCE.htmlInternal(key, originalMessage);
	}

	public static HtmlBuilder buildHtml(String key, String originalMessage) {
		return INSTANCE.buildHtmlInternal(key, originalMessage);
	}

	public static String text(String key, String originalMessage) {
		return INSTANCE.textInternal(key, originalMessage);
	}

	public static TextBuilder buildText(String key, String originalMessage) {
		return INSTANCE.buildTextInternal(key, originalMessage);
	}
}
