/*
 * Gives static access to one shared message bundle for the transport package, named by
 * BUNDLE_NAME. Each static method forwards its key and arguments to the matching internal method
 * of the single instance, so plain, bold-argument, HTML and text forms all come from the same
 * bundle.
 */
package com.welneria.ssh.transport;

import com.welneria.framework.localization.MessageBundle;

public class SshTransportMessages extends MessageBundle {
   public static final String BUNDLE_NAME = "com.welneria.ssh.transport.messages.SshTransport";
   private static final SshTransportMessages INSTANCE = new SshTransportMessages();
   
   /**
    * Private so INSTANCE stays the only object, and callers go through the static methods or
    * getInstance.
    */
   private SshTransportMessages() {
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

   public static String getHtml(String key, String value) {
      return INSTANCE.htmlInternal(key, value);
   }

   public static HtmlBuilder buildHtml(String key, String value) {
      return INSTANCE.buildHtmlInternal(key, value);
   }

   public static String getText(String key, String value) {
      return INSTANCE.textInternal(key, value);
   }

   public static TextBuilder buildText(String key, String value) {
      return INSTANCE.buildTextInternal(key, value);
   }
}
