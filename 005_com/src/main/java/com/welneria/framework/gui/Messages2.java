/*
 * A single message bundle instance tied to a fixed bundle name. Every static method forwards its
 * key and arguments to the matching internal lookup inherited from MessageBundle on that one
 * instance.
 */
package com.welneria.framework.gui;

import com.welneria.framework.localization.MessageBundle;

public class Messages2 extends MessageBundle {

	public static final String BUNDLE_NAME = "com.welneria.framework.gui.messages.Swing";

	/**
	 * Created when the class loads. The private constructor keeps this the only instance, so all
	 * lookups share it.
	 */
	private static final Messages2 INSTANCE = new Messages2();

	private Messages2(){	
		
	}

	@Override
	protected String getBundleName() {
		return BUNDLE_NAME;
	}
	
	public static MessageBundle getInstance() {
		return INSTANCE;
	}

	public static String getString(String key, Object... args) {
		return INSTANCE.getStringInternal(key, args);
	}
	
	public static String getBoldArgumentsHtml(String key, Object... args) {
		return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
	}

	public static String getBoldArgumentsFormat(String key, Object... args) {
		return INSTANCE.getBoldArgumentsFormatStringInternal(key, args); 
	}

	public static String getHtml(String key, String args) {
		return INSTANCE.htmlInternal(key, args);
	}
	
	public static HtmlBuilder buildHtml(String key, String args) {
		return INSTANCE.buildHtmlInternal(key, args);
	}
	
	public static String getText(String key, String args) {
		return INSTANCE.textInternal(key, args);
	}

	public static TextBuilder buildText(String key, String args) {
		return INSTANCE.buildTextInternal(key, args);
	}
}
