/*
 * Selection model used when the panel cannot sort. It drops added intervals while the table
 * reports its selection as locked.
 */
package com.welneria.framework.gui.grid.editing;

import javax.swing.DefaultListSelectionModel;

public class GuardedSelectionModel extends DefaultListSelectionModel {

	private ConfigurableTreeTable table;

	public GuardedSelectionModel(ConfigurableTreeTable table) {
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
