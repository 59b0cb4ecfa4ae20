/*
 * Gives static access to one message bundle whose base name is BUNDLE_NAME. Each static method
 * forwards its key and arguments, or its key and tag, to the matching internal method of a single
 * instance created when the class initializes.
 */
package com.zendeno.frontend.probeview;

import com.welneria.framework.localization.MessageBundle;

public class TelemetryMessages
extends MessageBundle {

	public static final String BUNDLE_NAME =
			"com.zendeno.frontend.views.telemetry.messages.Telemetry";

	private static final TelemetryMessages INSTANCE =
			new TelemetryMessages();

	/**
	 * Private so that INSTANCE stays the only object of this class.
	 */
	private TelemetryMessages() {
	}

	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}

	/**
	 * Returns that shared instance for code that needs the MessageBundle itself.
	 */
	public static MessageBundle getInstance() {
		return INSTANCE;
	}

	public static String getString(
			final String key, final Object... arguments) {
		return INSTANCE.getStringInternal(key, arguments);
	}

	public static String getBoldArgumentsHtml(
			final String key, final Object... arguments) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
	}

	public static String getBoldArgumentsFormat(
			final String key, final Object... arguments) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
	}

	public static String getHtml(final String key, final String tag) {
		return INSTANCE.htmlInternal(key, tag);
	}

	public static MessageBundle.HtmlBuilder buildHtml(
			final String key, final String tag) {
		return INSTANCE.buildHtmlInternal(key, tag);
	}

	public static String getText(final String key, final String tag) {
		return INSTANCE.textInternal(key, tag);
	}

	public static MessageBundle.TextBuilder buildText(
			final String key, final String tag) {
		return INSTANCE.buildTextInternal(key, tag);
	}

}
