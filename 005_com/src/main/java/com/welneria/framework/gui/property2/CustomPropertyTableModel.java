/*
 * Property table model that adjusts or drops values before they are stored, according to the
 * property type, and makes each PropertyItem row one cell spanning every column.
 */
package com.welneria.framework.gui.property2;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomPropertyTableModel<T extends Property> extends PropertyTableModel<T> {
    public CustomPropertyTableModel() {
    }

    public CustomPropertyTableModel(List<T> source) {
        super(source);
    }

    /**
     * Skips unchanged object arrays and null values for primitive types, and converts Calendar values for Date
     * properties.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        Property property = getPropertyAt(row);
        Class type = property.getType();
        if (type != null) {
            // For a property whose type is an array of objects, a value equal element by element
            // to the current value is dropped, so an unchanged array is not stored again.
            if ((type.isArray() && !type.getComponentType().isPrimitive()) &&
                    Arrays.equals((Object[]) value, (Object[]) property.getValue())) {
                return;
            }
            if (type == Date.class && value instanceof Calendar) {
                // Date properties accept a Calendar and store its Date.
                value = ((Calendar) value).getTime();
            }
            if (type == String[].class && value != null && value.getClass() == Object[].class) {
                // A plain Object[] given to a String[] property is stored as null.
                value = null;
            }
            // null is not a valid primitive value
            if (type.isPrimitive() && value == null) {
                return;
            }
        }
        super.setValueAt(value, row, column);
    }

    @Override
    public CellSpan getCellSpanAt(final int rowIndex, final int columnIndex) {
        if (getPropertyAt(rowIndex) instanceof PropertyItem) {
            // A PropertyItem row is one span from column 0 across all columns, whatever column is
            // asked for.
            return new CellSpan(rowIndex, 0, 1, getColumnCount()); //span entire row
        }
        CellSpan cellSpan = super.getCellSpanAt(rowIndex, columnIndex);
        return cellSpan;
    }
}
