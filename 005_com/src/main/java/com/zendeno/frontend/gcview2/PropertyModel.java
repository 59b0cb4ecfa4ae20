/*
 * Base for the table models behind these views: it installs its rows once from createProperties
 * and declares reset, snapshot loading and optional snapshot writing.
 */
package com.zendeno.frontend.gcview2;

import com.welneria.framework.gui.property2.CustomPropertyTableModel;
import com.jidesoft.grid.Property;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.tree.legend.LegendProperty;

import java.util.List;

public abstract class PropertyModel<P extends Property> extends CustomPropertyTableModel<P> {

    public PropertyModel() {
        // createProperties runs inside this constructor, before any subclass field initializer or
        // constructor body, so overrides can rely only on fields they assign themselves.
        setOriginalProperties(createProperties());
    }

    public abstract void reset();

    public abstract void applySnapshot(GcSnapshot snapshot);

    public void writeSnapshot(GcSnapshot snapshot) {
        // nothing by default
    }

    protected abstract List<P> createProperties();

    protected Property createCategory(String name) {
        return new CategoryProperty(name);
    }

    /**
     * A row flagged as a category row whose value and text are its name, so BaseConfigView treats
     * it as a header.
     */
    public static class CategoryProperty extends LegendProperty {

        public CategoryProperty(String name) {
            super(name);
            setCategoryRow(true);
        }

        @Override
        public Object getValueAt(int row) {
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
