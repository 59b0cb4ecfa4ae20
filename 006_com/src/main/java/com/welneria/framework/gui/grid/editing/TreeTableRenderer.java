/*
 * Cell renderer whose tree panels are IndentedExpandablePanel instances, so the indent grows with
 * node level.
 */
package com.welneria.framework.gui.grid.editing;

import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;

class TreeTableRenderer extends TreeTableCellRenderer {
	
	final ConfigurableTreeTable table;
	
	TreeTableRenderer(ConfigurableTreeTable table) {
		this.table = table;
	}

	@Override
	protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable) {
		// Built on the owning table from the constructor rather than on the treeTable argument.
		return new IndentedExpandablePanel(table);
	}
	
	 
}
