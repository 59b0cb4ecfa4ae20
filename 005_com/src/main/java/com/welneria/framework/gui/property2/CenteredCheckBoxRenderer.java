package com.welneria.framework.gui.property2;

import com.jidesoft.grid.BooleanCheckBoxCellRenderer;

import javax.swing.SwingConstants;

/**
 * CheckBox Cell renderer that left-aligns the checkbox in the cell.
 */
public class CenteredCheckBoxRenderer extends BooleanCheckBoxCellRenderer {

	public CenteredCheckBoxRenderer() {
		// The class name says centered, but the checkbox is left-aligned.
		setHorizontalAlignment( SwingConstants.LEFT );
	}
}
