package com.zendeno.flamegraph;

import org.jdom2.Element;

/**
 * Base of the view options that are kept as attributes of one element named by the subclass.
 * A value equal to its default is not written, so reading falls back to the current value.
 */
public abstract class ViewSettings {

   protected abstract String getElementName();

   protected abstract void saveTo(Element element);

   protected abstract void loadFrom(Element element);

   protected static void writeBoolean(Element element, String key, boolean value, boolean defaultValue) {
      if (value != defaultValue) {
         element.setAttribute(key, String.valueOf(value));
      }
   }

   protected static boolean readBoolean(Element element, String key, boolean fallback) {
      String value = element.getAttributeValue(key);
      return value == null ? fallback : Boolean.parseBoolean(value);
   }
}
