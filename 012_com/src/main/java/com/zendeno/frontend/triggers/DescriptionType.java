/*
 * Two-constant enum, built on the retrotranslator Enum_ runtime, that chooses between a generated
 * and a hand-written trigger description. toString gives the display label and getKey the short
 * key.
 */
package com.zendeno.frontend.triggers;

import com.app.core.KeyedEnum;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class DescriptionType extends Enum_<DescriptionType> implements KeyedEnum {
   public static final DescriptionType AUTOMATIC = new DescriptionType("AUTOMATIC", 0, "Automatic description", "automatic");
   public static final DescriptionType MANUAL = new DescriptionType("MANUAL", 1, "Manual description", "manual");
   private String label;
   private String key;
   /**
    * Declared after the constants and before the static block because static initializers run in
    * textual order, so values() there sees both entries instead of null.
    */
   private static final DescriptionType[] VALUES = new DescriptionType[]{AUTOMATIC, MANUAL};

   // registers the constants with the retrotranslator enum runtime
   static {
      Enum_.setEnumConstants(DescriptionType.class, values());
   }

   public static final DescriptionType[] values() {
      // Returns a copy so callers cannot reorder or overwrite the shared constant array.
      return VALUES.clone();
   }

   public static DescriptionType valueOf(String name) {
      return (DescriptionType)Enum_.valueOf(DescriptionType.class, name);
   }

   private DescriptionType(String name, int ordinal, String label, String key) {
      super(name, ordinal);
      this.label = label;
      this.key = key;
   }

   public String toString() {
      return this.label;
   }

   public String getKey() {
      return this.key;
   }

   public DescriptionType[] getValues() {
      return values();
   }
}
