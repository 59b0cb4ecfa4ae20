/*
 * Enum of the time units seconds, minutes and hours on the retrotranslator Enum_ runtime; toString
 * shows the plural label while getKey returns the one-letter suffix.
 */
package com.zendeno.frontend.triggers;

import com.app.core.KeyedEnum;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class DurationUnit extends Enum_<DurationUnit> implements KeyedEnum {
   public static final DurationUnit SECONDS = new DurationUnit("SECONDS", 0, "seconds", "s");
   public static final DurationUnit MINUTES = new DurationUnit("MINUTES", 1, "minutes", "m");
   public static final DurationUnit HOURS = new DurationUnit("HOURS", 2, "hours", "h");
   private String label;
   private String suffix;
   /**
    * Initialized after the three constants so that the static block's values() call sees all of
    * them rather than nulls.
    */
   private static final DurationUnit[] VALUES = new DurationUnit[]{SECONDS, MINUTES, HOURS};

   // registers the constants with the retrotranslator enum runtime
   static {
      Enum_.setEnumConstants(DurationUnit.class, values());
   }

   public static final DurationUnit[] values() {
      return VALUES.clone();
   }

   public static DurationUnit valueOf(String name) {
      return (DurationUnit)Enum_.valueOf(DurationUnit.class, name);
   }

   private DurationUnit(String name, int ordinal, String label, String suffix) {
      super(name, ordinal);
      this.label = label;
      this.suffix = suffix;
   }

   /**
    * Exposes the suffix as the KeyedEnum key, so MINUTES is keyed as "m", not "minutes".
    */
   public String getKey() {
      return this.suffix;
   }

   public DurationUnit[] getValues() {
      return values();
   }

   public String toString() {
      return this.label;
   }
}
