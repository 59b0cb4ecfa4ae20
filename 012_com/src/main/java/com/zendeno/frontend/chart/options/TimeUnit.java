/*
 * Enumerates time scales, automatic, mixed, seconds, milliseconds and microseconds, each with a
 * string code from getCode and a display label from toString.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum TimeUnit implements KeyedEnum, Unit {
   AUTOMATIC("1", "Automatic"),
   /**
    * As in SizeUnit, MIXED_UNITS sits second yet carries code 5, so codes and ordinals differ.
    */
   MIXED_UNITS("5", "Mixed units"),
   SECONDS("2", "Seconds (s)"),
   MILLISECONDS("3", "Milliseconds (ms)"),
   MICROSECONDS("4", "Microseconds (\u00b5s)");

   private String code;
   private String label;

   private TimeUnit(String code, String label) {
      this.code = code;
      this.label = label;
   }

   @Override
   public String getCode() {
      return this.code;
   }

   public TimeUnit[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return this.label;
   }

   public TimeUnit[] getConstants() {
      return this.getValues();
   }
}
