/*
 * Gives static access to the CPU view's localized strings through one shared MessageBundle
 * instance tied to the resource bundle named by BUNDLE_NAME. Each static helper passes its key and
 * arguments to the matching inherited internal method of INSTANCE, so callers never create the
 * bundle themselves.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.localization.MessageBundle;

public class CpuMessages extends MessageBundle {

   public static final String BUNDLE_NAME = "com.zendeno.frontend.views.cpu.messages.Cpu";
   /**
    * Created eagerly when the class loads, and every static helper below delegates to this one
    * object.
    */
   private static final CpuMessages INSTANCE = new CpuMessages();

   /**
    * A private constructor which prevents the creation of multiple instances of this class.
    */
   private CpuMessages() {
      super();
   }

   /**
    * Gives the inherited lookup methods the bundle name to resolve keys against.
    */
   protected String getBundleName() {
      return BUNDLE_NAME;
   }

   public static MessageBundle getInstance() {
      return INSTANCE;
   }

   public static String getString(String aKey, Object... arguments) {
      return INSTANCE.getStringInternal(aKey, arguments);
   }

   public static String getBoldHtml(String aKey, Object... arguments) {
      return INSTANCE.getBoldArgumentsHtmlStringInternal(aKey, arguments);
   }

   public static String getBoldFormat(String aKey, Object... arguments) {
      return INSTANCE.getBoldArgumentsFormatStringInternal(aKey, arguments);
   }

   public static String getHtml(String aKey, String replacement) {
      return INSTANCE.htmlInternal(aKey, replacement);
   }

   public static HtmlBuilder buildHtml(String aKey, String replacement) {
      return INSTANCE.buildHtmlInternal(aKey, replacement);
   }

   public static String getText(String aKey, String replacement) {
      return INSTANCE.textInternal(aKey, replacement);
   }

   public static TextBuilder buildText(String aKey, String replacement) {
      return INSTANCE.buildTextInternal(aKey, replacement);
   }

}
