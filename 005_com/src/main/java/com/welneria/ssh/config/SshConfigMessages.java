/*
 * Gives static access to one shared message bundle named by BUNDLE_NAME, from which the config
 * package reads its localized labels and alerts. Each static method forwards its key and arguments
 * to the matching internal method of the single instance, so plain, bold-argument, HTML and text
 * forms all come from the same bundle, and the private constructor keeps that instance the only
 * one.
 */
package com.welneria.ssh.config;

import com.welneria.framework.localization.MessageBundle;

public class SshConfigMessages extends MessageBundle {
   public static final String BUNDLE_NAME = "com.welneria.ssh.config.messages.SshConfig";
   private static final SshConfigMessages INSTANCE = new SshConfigMessages();
   
   private SshConfigMessages() {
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
