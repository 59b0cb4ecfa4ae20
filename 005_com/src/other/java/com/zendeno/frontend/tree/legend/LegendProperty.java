/*
 * Read-only table row for one legend entry. The entry's title and tooltip become the property's
 * name and description, the section's name becomes its category, and the value is read from the
 * entry. Rows sort by entry order before the default property ordering. The protected constructor
 * lets category rows exist without an entry.
 */
package com.zendeno.frontend.tree.legend;

import com.welneria.framework.gui.property2.PropertyValueTable;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;

public class LegendProperty extends Property {

    private LegendEntry entry;

    public LegendProperty(LegendEntry entry, LegendSection legendBuilder) {
        super(entry.getTitle(), entry.getTooltip(), String.class, legendBuilder.getName());
        this.entry = entry;
    }

    protected LegendProperty(String displayName) {
        super(displayName);
    }

    public LegendEntry getEntry() {
        return entry;
    }

    @Override
    public Object getValueAt(int column) {
        // A non-null label replaces the name in column 0; any other column, or a missing label, is
        // left to the superclass.
        if (column == 0 && entry.getLabel() != null) {
            return entry.getLabel();
        } else {
            return super.getValueAt(column);
        }
    }

    @Override
    public void setValue(Object value) {
        // Writes are refused; the row is display-only, like isEditable returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue() {
        return entry.getValue();
    }

    public boolean isEditable() {
        return false;
    }

    public EditorContext getEditorContext() {
        return PropertyValueTable.VALUE_DISPLAY;
    }

    @Override
    public String getDisplayName() {
        String displayName = super.getDisplayName();
        if (displayName == null) {
            // need non-null string, not null object
            displayName = "";
        }
        return displayName;
    }

    @Override
    public int compareTo(Property other) {
        // Category rows have no entry, so orders are compared only between two entry rows. For
        // example, orders 3 and 1 give 2, which places this row after the other; equal orders fall
        // through to the superclass comparison.
        if (!isCategoryRow() && !other.isCategoryRow()) {
            int res = entry.getOrder();
            res -= ((LegendProperty) other).entry.getOrder();
            if (res != 0) {
                return res;
            }
        }

        return super.compareTo(other);
    }
}
