/*
 * Screens values by the edited property's declared type before the inherited setValueAt stores
 * them. It also makes each row that holds a ValueProperty span every column.
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ValidatingPropertyTableModel<T extends Property> extends PropertyTableModel<T> {

   public ValidatingPropertyTableModel(List<T> objects) {
      super(objects);
   }

   @Override
   public void setValueAt(Object value, int row, int column) {
      Property prop = getPropertyAt(row);
      Class type = prop.getType();
      if (type != null) {
         // For object arrays, a value that is equal element by element is dropped; for example, a
         // new {"a","b"} against a stored {"a","b"} returns here. Arrays.equals also treats two
         // nulls as equal.
         if (type.isArray() && !type.getComponentType().isPrimitive() &&
             Arrays.equals((Object[])value, (Object[])prop.getValue())) {
            // nothing has changed, so avoid updating it
            return;
         }
         if (type == Date.class && value instanceof Calendar) {
            value = ((Calendar)value).getTime();
         }
         if (type == String[].class && value != null && value.getClass() == Object[].class) {
            value = null;
         }
         if (type.isPrimitive() && value == null) {
            return;
         }
      }
      super.setValueAt(value, row, column);
   }

   @Override
   public CellSpan getCellSpanAt(int row, int col) {
      Property p = getPropertyAt(row);
      if (p instanceof ValueProperty) {
         // The span starts at column 0, is one row high and covers getColumnCount() columns, so a
         // value row is drawn as a single cell.
         return new CellSpan(row, 0, 1, getColumnCount());
      }
      return super.getCellSpanAt(row, col);
   }
}
