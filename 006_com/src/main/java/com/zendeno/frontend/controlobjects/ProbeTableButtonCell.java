/*
 * Renderer and editor for the action column of a ProbeTable. It draws a 16x16 icon button whose
 * click runs a ProbeDetailsListener for that table.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.DualButton;
import com.jidesoft.icons.JideIconsFactory;

class ProbeTableButtonCell extends DualButton {

	final ProbeTable table;

	public ProbeTableButtonCell(ProbeTable table) {
		super(JideIconsFactory.getImageIcon("jide/direction_dot.gif"), new ProbeDetailsListener(table));
		this.table = table;
		setButtonSize(ProbeTable.cellSize);
	}

}
