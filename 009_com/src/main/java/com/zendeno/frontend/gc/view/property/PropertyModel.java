/*
 * Base table model for the GC property views: the constructor installs the rows from
 * createProperties immediately, so subclasses build their rows during superclass construction.
 * Subclasses define how to clear their state and how to load a session snapshot. Saving a snapshot
 * is optional and does nothing unless overridden. CategoryProperty is a row marked as a category
 * that shows its own name as its value.
 */
package com.zendeno.frontend.gc.view.property;

import com.welneria.framework.gui.grid.BasePropertyTableModel;
import com.jidesoft.grid.Property;
import com.zendeno.core.session.SessionState;
import com.zendeno.frontend.ui.base.grid.property.NamedProperty;

import java.util.List;

public abstract class PropertyModel<P extends Property> extends BasePropertyTableModel<P> {

    public PropertyModel() {
        // Runs before subclass field initializers, so createProperties must set up whatever state
        // its rows reference itself.
        setOriginalProperties(createProperties());
    }

    public abstract void reset();

    public abstract void applySnapshot(SessionState snapshot);

    public void writeSnapshot(SessionState state) {
    }

    protected abstract List<P> createProperties();

    protected Property createCategory(String category) {
        return new CategoryProperty(category);
    }

    public static class CategoryProperty extends NamedProperty {

        public CategoryProperty(String name) {
            super(name);
            // Marking the row as a category makes GcPropertyView treat it as a header in exports
            // and as the category for the rows below it.
            setCategoryRow(true);
        }

        @Override
        public Object getValueAt(int column) {
            // Returns the name for every column, so the header reads the same wherever it is
            // displayed.
            return getDisplayName();
        }

        @Override
        public Object getValue() {
            return getDisplayName();
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }
}
