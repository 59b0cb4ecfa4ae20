/*
 * Looks up and formats localized text from the bundle named by BUNDLE_NAME through one shared
 * MessageBundle instance. Every static method hands its key and arguments to the matching internal
 * method on that instance, so callers never create a bundle. The variants return plain strings,
 * strings with bold arguments (HTML or format style), or builders for HTML or text messages.
 */
package com.welneria.ssh.transport;

import com.welneria.framework.localization.MessageBundle;

public class TransportMessages extends MessageBundle {
	public static final String BUNDLE_NAME = "com.welneria.ssh.transport.messages.SshTransport";

	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static final TransportMessages INSTANCE = new TransportMessages();

	private TransportMessages() {
		super();
	}

	@Override
	protected String getBundleName() {
		// The base class resolves every key of this bundle against this name.
		return BUNDLE_NAME; //$NON-NLS-1$;
	}

	/**
	 * Hands out the shared bundle for callers that need the MessageBundle API itself.
	 */
	public static MessageBundle getInstance() {
		return INSTANCE;
	}

	public static String getString(String key, Object... arguments) {
		return INSTANCE.getStringInternal(key, arguments);
	}

	public static String getBoldArgumentsHtml(String key, Object... arguments) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
	}

	public static String getBoldArgumentsFormat(String key, Object... arguments) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
	}

	public static String getHtml(String key, String bold) {
		return INSTANCE.htmlInternal(key, bold);
	}

	public static MessageBundle.HtmlBuilder buildHtml(String key, String bold) {
		return INSTANCE.buildHtmlInternal(key, bold);
	}

	public static String getText(String key, String bold) {
		return INSTANCE.textInternal(key, bold);
	}

	public static MessageBundle.TextBuilder buildText(String key, String bold) {
		return INSTANCE.buildTextInternal(key, bold);
	}
}
