/*
 * Enum-style type for three kinds of measure, count, size and time, each with a display label
 * returned by toString and a unit suffix that is empty for COUNT. It builds on the Enum_ runtime
 * base class. The static block registers the constants so that Enum_.valueOf can turn a name such
 * as "SIZE" into the constant.
 */
package com.zendeno.frontend.tables;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class MeasureUnit extends Enum_<MeasureUnit> {
   public static final MeasureUnit COUNT = new MeasureUnit("COUNT", 0, "Count", "");
   public static final MeasureUnit SIZE = new MeasureUnit("SIZE", 1, "Size", "bytes");
   public static final MeasureUnit TIME = new MeasureUnit("TIME", 2, "Time", "microseconds");
   private String label;
   private String unit;
   /**
    * The array order must match the ordinals 0, 1 and 2 passed to the constructors.
    */
   private static final MeasureUnit[] VALUES = {COUNT, SIZE, TIME};
   static Class enumClass;

   /**
    * Returns a clone so that callers cannot change the shared array.
    */
   public static final MeasureUnit[] values() {
      try {
         return (MeasureUnit[])VALUES.clone();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static MeasureUnit valueOf(String name) {
      Class enumType;
      // The class object is cached in enumClass on first use; the component type of MeasureUnit[]
      // is MeasureUnit.class.
      if((enumType = enumClass) == null) {
         enumType = (enumClass = (new MeasureUnit[0]).getClass().getComponentType());
      }

      return (MeasureUnit)Enum_.valueOf(enumType, name);
   }

   public String getUnit() {
      return this.unit;
   }

   public String toString() {
      return this.label;
   }

   private MeasureUnit(String name, int ordinal, String label, String unit) {
      super(name, ordinal);
      this.label = label;
      this.unit = unit;
   }

   /**
    * The generic cast lets any Throwable, checked or not, leave values() without a throws clause;
    * the RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      Class enumType;
      if((enumType = enumClass) == null) {
         enumType = (enumClass = (new MeasureUnit[0]).getClass().getComponentType());
      }

      // Static initializers run in textual order, so VALUES is already filled when values() clones
      // it here.
      Enum_.setEnumConstants(enumType, values());
   }
}
