/*
 * Enumerates the row background choices, each pairing a short numeric string code, returned by
 * getCode, with a display label that toString returns, so a UI list shows the label.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum BackgroundStyle implements KeyedEnum {
   NONE("1", "None"),
   RASTER("2", "Shade every second row"),
   LINES("3", "Lined background");

   private String code;
   private String label;

   private BackgroundStyle(String code, String label) {
      this.code = code;
      this.label = label;
   }

   @Override
   public String getCode() {
      return this.code;
   }

   public BackgroundStyle[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return this.label;
   }

   public BackgroundStyle[] getConstants() {
      return this.getValues();
   }
}
