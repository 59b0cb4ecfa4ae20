/*
 * Chooses between inherent and total time, pairing each constant with a numeric string code
 * returned by getCode and a label that toString returns for display.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum TimeCalculation implements KeyedEnum {
   INHERENT("1", "Inherent time"),
   CUMULATED("2", "Total time");

   private String code;
   private String label;

   private TimeCalculation(String code, String label) {
      this.code = code;
      this.label = label;
   }

   @Override
   public String getCode() {
      return this.code;
   }

   public TimeCalculation[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return this.label;
   }

   public TimeCalculation[] getConstants() {
      return this.getValues();
   }
}
