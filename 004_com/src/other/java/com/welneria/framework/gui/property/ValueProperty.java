/*
 * A read-only property row that keeps its value in its own field, so setValue works even though
 * isEditable is always false. getLevel reports 1 for a level-0 value row whose parent is a
 * category, and toString gives "display name: value".
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.Property;

public class ValueProperty extends Property {

   private Object value;

   public ValueProperty(String name) {
      super(name);
      initialize();
   }

   private void initialize() {
   }

   public void setValue(Object value) {
      this.value = value;
   }

   @Override
   public Object getValue() {
      return value;
   }

   public boolean hasValue() {
      return value != null;
   }

   @Override
   public boolean isEditable() {
      return false;
   }

   @Override
   public int getLevel() {
      int ownLevel = super.getLevel();
      if (ownLevel == 0 && getParent() instanceof Property &&
          ((Property)getParent()).isCategoryRow()) {
         return 1;
      }
      return ownLevel;
   }

   @Override
   public String toString() {
      return getDisplayName() + ": " + getValue();
   }
}
