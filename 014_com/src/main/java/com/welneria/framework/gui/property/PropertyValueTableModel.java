/*
 * Filters values before they are stored in a property: unchanged object arrays are skipped,
 * Calendar values become Date, a plain Object[] meant for a String[] property becomes null, and
 * null values for primitive types are dropped. It also makes each ValueProperty row span every
 * column as a single cell.
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PropertyValueTableModel<T extends Property> extends PropertyTableModel<T> {

    public PropertyValueTableModel(List<T> l) {
        super(l);
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        Property property = getPropertyAt(row);
        Class<?> type = property.getType();
        if (type != null) {
        	// Arrays.equals compares element by element and treats two nulls as equal. Arrays of
        	// primitives are left out of this check, because they cannot be cast to Object[].
        	if (type.isArray() && !type.getComponentType().isPrimitive()) {
	            //Unchanged arrays are ignored.
        		Object[] newAry = (Object[])aValue;
        		Object oldAry = property.getValue();
	            if (Arrays.equals(newAry, (Object[])oldAry)) {
	                return;
	            }
        	}
            if (type == Date.class) {
                //Convert Calendar values to Date.
                if (aValue instanceof Calendar) {
                    aValue = ((Calendar)aValue).getTime();
                }
            }
            // A value whose runtime class is exactly Object[] is replaced with null for a String[]
            // property.
            if (type == String[].class && aValue.getClass() == Object[].class) {
                aValue = null;
            }
            // Returning here leaves the property's old value in place.
            if (type.isPrimitive() && aValue == null) {
                //Don't allow blanks for primitives
                return;
            }
        }
        super.setValueAt(aValue, row, column);
    }

    @Override
    public CellSpan getCellSpanAt(int row, int col) {
        Property property = getPropertyAt(row);
        if (property != null) {
            if (property instanceof ValueProperty) {
                // The span starts at column 0 of this row and is one row high and as wide as the
                // table, whichever column asked. This lets the header row from
                // CategoryCellRenderer fill the whole width.
                return new CellSpan(row, 0, 1, getColumnCount());
            }
        }
        return super.getCellSpanAt(row, col);
    }

}
