/*
 * Same guard, installed when the panel can sort. addSelectionInterval returns unchanged while
 * isSelectionLocked is true, and the selection calls not overridden here pass straight through.
 */
package com.welneria.framework.gui.grid.editing;

import javax.swing.DefaultListSelectionModel;

/**
 * Selection model on grid for tables that can sort.
 */
public class GuardedTableSelectionModel extends DefaultListSelectionModel {
    private ConfigurableTreeTable table;
    
	public GuardedTableSelectionModel(ConfigurableTreeTable table) {
        this.table = table;
	}
    
	@Override
	public void addSelectionInterval(int index0, int index1) {
		if (table.isSelectionLocked()) {
			return;
		}
		super.addSelectionInterval(index0, index1);
	}
}
