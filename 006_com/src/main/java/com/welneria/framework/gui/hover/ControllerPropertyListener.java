package com.welneria.framework.gui.hover;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Unlike the other listeners, this clears the hover even while hovering is disabled.
 */
class ControllerPropertyListener implements PropertyChangeListener {
	final TableHoverController owner;
	
	ControllerPropertyListener(TableHoverController owner) {
		this.owner = owner;
	}	
	
	/**
	 * Clears the hover if the cell editor or the model of the table is changed.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String property = evt.getPropertyName();
		// Any other property name is ignored.
		if (property.equals("tableCellEditor") || property.equals("model")) {
			owner.clearHover();						
		}
	}	
}
