/*
 * Holds one eagerly created instance bound to the Swing message bundle name, and exposes static
 * helpers that each forward their key and arguments to the matching inherited method on that
 * instance, so callers get plain, bold-argument, HTML or text messages without handling the bundle
 * object.
 */
package com.welneria.framework.gui;

import com.welneria.framework.localization.MessageBundle;

public class Messages extends MessageBundle {
  public static final String BUNDLE_NAME = "com.welneria.framework.gui.messages.Swing";

  private static final Messages INSTANCE = new Messages();

  /**
   * Private, so INSTANCE stays the only object; code that needs the bundle itself goes through
   * getInstance().
   */
  private Messages() {
  }

  @Override
  protected String getBundleName() {
    return BUNDLE_NAME;
  }

  public static MessageBundle getInstance() {
    return INSTANCE;
  }

  public static String getString(String key, Object... arguments) {
    return INSTANCE.getStringInternal(key, arguments);
  }

  public static String getBoldHtml(String key, Object... arguments) {
    return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
  }

  public static String getBoldFormat(String key, Object... arguments) {
    return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
  }

  public static String getHtml(String key, String parameter) {
    return INSTANCE.htmlInternal(key, parameter);
  }

  public static MessageBundle.HtmlBuilder buildHtml(String key, String resourceName) {
    return INSTANCE.buildHtmlInternal(key, resourceName);
  }

  public static String getText(String key, String parameter) {
    return INSTANCE.textInternal(key, parameter);
  }

  public static MessageBundle.TextBuilder buildText(String key, String resourceName) {
    return INSTANCE.buildTextInternal(key, resourceName);
  }

}
