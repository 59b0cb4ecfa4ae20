/*
 * Gives static access to the general license message bundle through one eagerly created instance.
 * Each static method forwards its key, arguments or default text to the matching lookup of the
 * MessageBundle base class.
 */
package com.welneria.framework.license;

import com.welneria.framework.localization.MessageBundle;

public class LicenseMessages extends MessageBundle {
   public static final String BUNDLE_NAME = "com.welneria.framework.license.messages.License";
   /**
    * Created when the class loads, and the private constructor keeps this the only instance.
    */
   private static final LicenseMessages INSTANCE = new LicenseMessages();

   private LicenseMessages() {
   }

   @Override
   protected String getBundleName() {
      // Must match BUNDLE_NAME, which repeats the same string for outside callers.
      return "com.welneria.framework.license.messages.License";
   }

   public static MessageBundle getInstance() {
      return INSTANCE;
   }

   public static String getMessage(String key, Object... arguments) {
      return INSTANCE.getStringInternal(key, arguments);
   }

   public static String getHtmlMessage(String key, Object... arguments) {
      return INSTANCE.getBoldArgumentsHtmlStringInternal(key, arguments);
   }

   public static String getBoldFormatMessage(String key, Object... arguments) {
      return INSTANCE.getBoldArgumentsFormatStringInternal(key, arguments);
   }

   /**
    * The default text is handed to the bundle together with the key, both here and in the builder
    * and plain-text variants below.
    */
   public static String getHtmlText(String key, String defaultValue) {
      return INSTANCE.htmlInternal(key, defaultValue);
   }

   public static MessageBundle.HtmlBuilder buildHtmlText(String key, String defaultValue) {
      return INSTANCE.buildHtmlInternal(key, defaultValue);
   }

   public static String getPlainText(String key, String defaultValue) {
      return INSTANCE.textInternal(key, defaultValue);
   }

   public static MessageBundle.TextBuilder buildPlainText(String key, String defaultValue) {
      return INSTANCE.buildTextInternal(key, defaultValue);
   }
}
