package com.welneria.framework.gui.property2;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;

import javax.swing.SwingConstants;

/**
 * Editor for boolean properties with a left-aligned checkbox.
 */
public class CenteredCheckBoxEditor extends BooleanCheckBoxCellEditor {

	@Override
	protected void configureCheckBox() {
		super.configureCheckBox();
		// Must run after super so the alignment set there is overridden.
		_checkBox.setHorizontalAlignment( SwingConstants.LEFT );
	}
}
