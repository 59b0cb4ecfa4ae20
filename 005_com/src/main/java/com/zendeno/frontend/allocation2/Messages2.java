/*
 * Localized message lookup for the memory views, backed by one private singleton. Each static
 * helper delegates to the matching internal method of the MessageBundle base class, so callers
 * never build an instance; getBundle hands out the same singleton where an API needs a
 * MessageBundle object.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.localization.MessageBundle;

public class Messages2 extends MessageBundle {
  /**
   * Base name of the resource bundle from which the singleton resolves every key.
   */
  public static final String BUNDLE_NAME = "com.zendeno.frontend.views.memory.messages.Memory";
  /**
   * Created when the class loads, so the static helpers can use it from their first call.
   */
  private static final Messages2 INSTANCE = new Messages2();

  private Messages2() {
  }

  @Override
  protected String getBundleName() {
    return BUNDLE_NAME;
  }

  public static MessageBundle getBundle() {
    return INSTANCE;
  }

  public static String getMessage(String s, Object... o) {
    return INSTANCE.getStringInternal(s, o);
  }

  public static String getBoldHtmlMessage(String key, Object... args) {
    return INSTANCE.getBoldArgumentsHtmlStringInternal(key, args);
  }

  public static String getBoldFormatMessage(String key, Object... args) {
    return INSTANCE.getBoldArgumentsFormatStringInternal(key, args);
  }

  public static String getHtmlMessage(String key, String ls) {
    return INSTANCE.htmlInternal(key, ls);
  }

  public static MessageBundle.HtmlBuilder buildHtmlMessage(String key, String ls) {
    return INSTANCE.buildHtmlInternal(key, ls);
  }

  public static String getTextMessage(String key, String ls) {
    return INSTANCE.textInternal(key, ls);
  }

  public static MessageBundle.TextBuilder buildTextMessage(String key, String lineSeparator) {
    return INSTANCE.buildTextInternal(key, lineSeparator);
  }

}
