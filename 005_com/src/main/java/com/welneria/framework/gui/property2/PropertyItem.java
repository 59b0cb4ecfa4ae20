/*
 * Property row that stores its own value, always reports itself as not editable, and moves one
 * level deeper when it sits under a category row.
 */
package com.welneria.framework.gui.property2;

import com.jidesoft.grid.Property;

public class PropertyItem extends Property {

	private Object value;

	public PropertyItem(String name) {
		super(name);
		init();
	}

	private void init() {
	}
	
	public void setValue( Object v ) {
		value = v;
	}
	
	@Override
	public Object getValue() {
		return value;
	}
	
	public boolean hasValue() {
		return value != null;
	}
	
	public boolean isEditable() {
		return false;
	}

	@Override
	public int getLevel() {
		int l = super.getLevel();
		// A top-level item whose parent is a category row gets level 1 instead of 0.
		if ( l == 0 && getParent() instanceof Property ) {
			if ( ((Property)getParent()).isCategoryRow() ) l++;
		}
		return l;
	}
	
	@Override
	public String toString() {
		// A null value prints as "null", for example "Width: null".
		return getDisplayName() + ": " + getValue(); //$NON-NLS-1$
	}
}
