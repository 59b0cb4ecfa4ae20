/*
 * Base for read-only table rows: the superclass gets an empty description and String as the value
 * type, any edit is refused, and each subclass supplies an unformatted value alongside the display
 * value from getValue.
 */
package com.zendeno.frontend.gc.view.property;

import com.welneria.framework.gui.grid.PropertyTable;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

public abstract class BaseProperty extends Property {

    public BaseProperty(String name, String category) {
        super(name, "", String.class, category);
    }

    /**
     * Unformatted counterpart to getValue; GcPropertyView's CSV export reads this for every
     * BaseProperty row.
     */
    public abstract Object getRawValue();

    @Override
    public void setValue(Object value) {
        // Editing is blocked here and again by isEditable, so the table never offers an editor
        // that could reach this.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    public EditorContext getEditorContext()
    {
        return PropertyTable.EDITOR_CONTEXT;
    }
}
