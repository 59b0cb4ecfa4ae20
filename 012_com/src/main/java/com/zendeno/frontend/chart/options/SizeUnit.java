/*
 * Enumerates size scales, automatic, mixed and fixed units, each with a string code for getCode
 * and a label for display.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum SizeUnit implements KeyedEnum, Unit {
   /**
    * Codes do not follow declaration order: MIXED_UNITS is second but has code 5, so never derive
    * a code from the ordinal.
    */
   AUTOMATIC("1", "Automatic"),
   MIXED_UNITS("5", "Mixed units"),
   MEGABYTES("2", "Megabytes (MB)"),
   KILOBYTES("3", "Kilobytes (kB)"),
   BYTES("4", "bytes");

   private String code;
   private String label;

   private SizeUnit(String code, String label) {
      this.code = code;
      this.label = label;
   }

   @Override
   public String getCode() {
      return this.code;
   }

   public SizeUnit[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return this.label;
   }

   public SizeUnit[] getConstants() {
      return this.getValues();
   }
}
