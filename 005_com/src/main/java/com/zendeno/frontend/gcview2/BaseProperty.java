package com.zendeno.frontend.gcview2;

import com.welneria.framework.gui.property2.PropertyValueTable;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

/**
 * Base for read-only properties shown in a
 * {@link com.welneria.framework.gui.property2.PropertyValueTable PropertyValueTable}.
 */
public abstract class BaseProperty extends Property {

    public BaseProperty(String displayName, String category) {
        super(displayName, "", String.class, category);
    }

    /**
     * Returns the primitive (unformatted) value of this property.
     */
    public abstract Object getRawValue();

    @Override
    public void setValue(Object newValue) {
        // Rows are read-only; any attempt to edit them throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public EditorContext getEditorContext() {
        return PropertyValueTable.VALUE_DISPLAY;
    }
}
