/*
 * Provides the heap walker's localized text through one shared message bundle. Each static helper
 * forwards to the single private instance, and that instance names its resource bundle through
 * getBundleName, so every lookup reads the same bundle.
 */
package com.zendeno.frontend.heap.selection;

import com.welneria.framework.localization.MessageBundle;

public class HeapWalkerMessages extends MessageBundle {
	public static final String BUNDLE_NAME = "com.zendeno.frontend.views.heapwalker.messages.HeapWalker";
	/**
	 * Built eagerly when the class loads. The private constructor means no other instance can
	 * exist, so all the static helpers share this object.
	 */
	private static final HeapWalkerMessages INSTANCE = new HeapWalkerMessages();

	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}

	public static MessageBundle getBundle() {
		return INSTANCE;
	}

	private HeapWalkerMessages() { }

	/**
	 * Hands the key and format arguments to the inherited lookup. The varargs may be empty for
	 * text without placeholders.
	 */
	public static String getString(String key, Object... args) {
		return INSTANCE.getStringInternal(key, args);
	}

	public static String getBoldArgumentsHtml(String key, Object... args) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
	}

	public static String getBoldArgumentsFormat(String key, Object... args) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
	}

	public static String getHtml(String header, String key) {
		return INSTANCE.htmlInternal(header, key);
	}

	public static MessageBundle.HtmlBuilder buildHtml(String header, String initialKey) {
		return INSTANCE.buildHtmlInternal(header, initialKey);
	}

	public static String getText(String key1, String key2) {
		return INSTANCE.textInternal(key1, key2);
	}

	public static MessageBundle.TextBuilder buildText(String key1, String key2) {
		return INSTANCE.buildTextInternal(key1, key2);
	}
}
