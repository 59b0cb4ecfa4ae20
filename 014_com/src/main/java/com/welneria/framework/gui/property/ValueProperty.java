/*
 * A read-only property that keeps its value in its own field. The renderer and table model in this
 * package show it as a category-style header row.
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.Property;

/**
 * A property that contains only a value, and no editor.
 */
@SuppressWarnings("serial")
public class ValueProperty extends Property {

    private Object value;

    public ValueProperty(String name) {
        super(name);
        init();
    }

    private void init() {
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * True for any non-null value.
     */
    public boolean hasValue() {
        return value != null;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * A top-level ValueProperty whose parent is a category row reports level 1, so it is indented
     * like the category's other children.
     */
    @Override
    public int getLevel() {
        int level = super.getLevel();
        if (level == 0 && getParent() instanceof Property
                && ((Property)getParent()).isCategoryRow()) {
            return 1;
        }
        return level;
    }

    @Override
	public String toString() {
		// For example, "Size: 42", or "Size: null" when no value is set.
		return getDisplayName() + ": " + getValue();
	}

}
