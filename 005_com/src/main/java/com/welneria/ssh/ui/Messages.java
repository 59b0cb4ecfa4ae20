package com.welneria.ssh.ui;

import com.welneria.framework.localization.MessageBundle;

/** Retrieves constants provided by this package. */
public class Messages extends MessageBundle {

	/** Resource bundle for the SSH tunneling configuration constants. */
	public static final String BUNDLE_NAME = "com.welneria.ssh.ui.messages.Ssh";

	/** Locates the bundle name.
	 * @see com.welneria.framework.localization.MessageBundle#getBundleName() */
	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}

	/** Instance of the message wrapper */
	private final static Messages INSTANCE = new Messages();

	/** Used by {@link #INSTANCE} only. */
	private Messages() {
		// nothing to do
	}

	/** Gets the message bundle wrapper for this class.
	 * @return instance of the wrapper */
	public static MessageBundle getBundle() {
		return INSTANCE;
	}

	/** Retrieves a short string without formatting.
	 * @param key name of string in the resource bundle
	 * @param parameters values for embedded placeholders using {@code MessageFormat} syntax
	 * @return the requested string */
	public static String getString(String key, Object... parameters) {
		// Parameters are substituted using MessageFormat placeholders such as {0}.
		return INSTANCE.getStringInternal(key, parameters);
	}

	/** Retrieves a short string.
	 * @param key name of string in the resource bundle
	 * @param parameters values for embedded placeholders using {@code MessageFormat} syntax
	 * @return the requested string formatted as HTML */
	public static String getBoldArgumentsHtml(String key, Object... parameters) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, parameters);
	}

	/** Builds a text with placeholders formatted as bold.
	 * @param key name of string in the resource bundle
	 * @param parameters values for embedded placeholders using {@code MessageFormat} syntax
	 * @return the requested string formatted as text */
	public static String getBoldArgumentsFormat(String key, Object... parameters) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, parameters);
	}

	/** Retrieves a short string with a default value.
	 * @param key name of string in the resource bundle
	 * @param defaultText value to use if the key is not found
	 * @return the requested string */
	public static String getHtml(String key, String defaultText) {
		return INSTANCE.htmlInternal(key, defaultText);
	}

	/** Creates a builder for assembling an HTML string from smaller components.
	 * @param key name of string in the resource bundle
	 * @param defaultText default value to use if the key is not found
	 * @return a builder wrapping the HTML text */
	public static HtmlBuilder buildHtml(String key, String defaultText) {
		return INSTANCE.buildHtmlInternal(key, defaultText);
	}

	/** Retrieves a short string with a default value.
	 * @param key name of string in the resource bundle
	 * @param defaultText value to use if the key is not found
	 * @return the requested string */
	public static String getText(String key, String defaultText) {
		return INSTANCE.textInternal(key, defaultText);
	}

	/** Creates a builder for assembling a text string from smaller components.
	 * @param key name of string in the resource bundle
	 * @param defaultText default value to use if the key is not found
	 * @return a builder wrapping the configuration text */
	public static TextBuilder buildText(String key, String defaultText) {
		// The default text is used when the key is missing from the bundle. The returned builder
		// takes its arguments through withArgument.
		return INSTANCE.buildTextInternal(key, defaultText);
	}
}
