/*
 * Offers the two path modes, relative and absolute, each stored with a numeric string code for
 * getCode and a display label that toString returns for UI lists.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum PathMode implements KeyedEnum {
   PARENT("1", "Relative"),
   ROOT("2", "Absolute");

   private String code;
   private String label;

   private PathMode(String code, String label) {
      this.code = code;
      this.label = label;
   }

   @Override
   public String getCode() {
      return this.code;
   }

   public PathMode[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return this.label;
   }

   public PathMode[] getConstants() {
      return this.getValues();
   }
}
