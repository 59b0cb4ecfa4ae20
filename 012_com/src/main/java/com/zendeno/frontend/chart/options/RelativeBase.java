/*
 * Names the three bases a relative value can be measured against, each with a display label from
 * toString and a camel-case key that getCode returns.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum RelativeBase implements KeyedEnum {
   RELATIVE_TO_FIRST_TRACE("Relative to first trace", "relativeToFirstTrace"),
   RELATIVE_TO_PREVIOUS_NODE("Relative to previous node", "relativeToPreviousNode"),
   RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE("Relative to previous node of the same type", "relativeToPreviousNodeSameType");

   private String label;
   private String key;

   /**
    * Takes the label first and the key second, the reverse of the code-then-label order in the
    * sibling option enums.
    */
   private RelativeBase(String label, String key) {
      this.label = label;
      this.key = key;
   }

   @Override
   public String getCode() {
      return this.key;
   }

   public RelativeBase[] getValues() {
      return values();
   }

   @Override
   public String toString() {
      return this.label;
   }

   public RelativeBase[] getConstants() {
      return this.getValues();
   }
}
